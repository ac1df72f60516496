package org.lanvotia.taxi.driver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 4 and 5: the five wizard steps register the driver, who then waits for approval. */
class RegistrationTest : AppTest() {
    /**
     * Opens a dropdown by its label, then picks an option by its text.
     */
    private fun pick(field: String, option: String) { click(field); click(option) }

    /** Picks a photo through the system picker the wizard launches. */
    private fun photo(label: String) {
        click(label)
        // Lets the click settle so the picker launch is already recorded when the next started
        // activity is read.
        ui.waitForIdle()
        activity { a ->
            val uri = Uri.parse("content://photos/$label.jpg")
            // The URI serves 3000 zero bytes, which the server records as ceil(3000 / 1024) = 3
            // KB.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(3000)) }
            val req = shadowOf(a).nextStartedActivityForResult
            // Answers the recorded request with RESULT_OK and the URI, as a gallery picker would.
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun fillWizard(phone: String) {
        // Starts with no saved token, so the app opens on the sign-in screen where the
        // registration link is.
        launch()
        click("Стать водителем — регистрация")
        type("Телефон", phone)
        type("Пароль", "secret12")
        click("Далее")
        type("Имя и фамилия", "Батыр Ходжаев")
        pick("Город работы", "Мары")
        click("Далее")
        pick("Марка", "Hyundai")
        pick("Модель", "Sonata")
        pick("Цвет", "серый")
        type("Госномер", "MR 7788")
        click("Далее")
        photo("Водительское удостоверение")
        photo("Техпаспорт машины")
        click("Далее")
        click("Отправить анкету")
    }

    @Test fun wizardRegistersUploadsBothPhotosAndApprovalOpensHome() {
        fillWizard("+99365000002")
        waitText("Заявка на проверке")
        waitText("Техпаспорт машины")
        val held = call("/api/admin/driver?phone=%2B99365000002")
        val d = held["driver"]!!.jsonObject
        assertEquals("Батыр Ходжаев", d.str("name"))
        // The city is picked by its shown name but stored by its id.
        assertEquals("mary", d.str("city_id"))
        assertEquals("Sonata", d["car"]!!.jsonObject.str("model"))
        // Compares the kinds as a set, so the upload order of the two photos does not matter.
        assertEquals(setOf("license", "vehicle"), held["documents"]!!.jsonArray.map { it.jsonObject.str("kind") }.toSet())

        // A document rejected with a note must show that note after the refresh, while the driver
        // stays under review.
        call("/api/admin/document/review", """{"driver_id":"${d.str("id")}","kind":"license","status":"rejected","note":"Переснимите при свете"}""")
        click("Обновить статус")
        waitText("Переснимите при свете")
        // Approving the driver and refreshing must move the app to the home screen.
        call("/api/admin/driver/review", """{"driver_id":"${d.str("id")}","status":"approved"}""")
        click("Обновить статус")
        waitText("Выйти на линию")
    }

    @Test fun phoneAlreadyTakenShowsServersError() {
        // Registers the phone first, so the server's duplicate check answers 409 and the wizard
        // must show that message.
        driver(phone = "+99365000003")
        fillWizard("+99365000003")
        waitText("Этот номер уже зарегистрирован")
    }

    @Test fun rejectedDriverSeesReason() {
        // The reason shown comes from reject_reason in the driver record.
        launch(driver(status = "rejected"))
        waitText("Заявка отклонена")
        waitText("Фото нечитаемое")
    }
}
