#!/usr/bin/env bash
# Maven has no AAR support: unpacks the AARs that copy-dependencies left in target/aar/{main,test}
# onto the class path, links all resources with aapt and tells Robolectric where they are.
set -euo pipefail
A=$PWD/target/aar R=$PWD/target/generated-sources/r APP=org.lanvotia.taxi.driver
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
sig=$(ls $A/main; find build src/main/AndroidManifest.xml src/main/res $A/test -type f | sort | xargs cksum)
if [ -f $A/sig ] && [ "$sig" = "$(cat $A/sig)" ] && [ -f target/test-classes/com/android/tools/test_config.properties ]; then rm -rf $A/main $A/test; exit 0; fi
rm -rf $A/x $R $A/sig target/classes target/test-classes; mkdir -p $A/x $R target/classes target/test-classes/com/android/tools
res=() pkgs=() parts=
for f in $A/test/*.aar; do
  n=$(basename $f .aar) x=$A/x/$n
  unzip -qo $f -d $x
  out=target/test-classes; [ -f $A/main/$n.aar ] && out=target/classes
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml))
  parts+=$(perl -0777 -ne 's/<(provider|receiver|service)\b(?:[^>]*\/>|.*?<\/\1>)//gs;
    print "$&\n" while /<activity\b(?:[^>]*\/>|.*?<\/activity>)|<(meta-data|uses-library)\b[^>]*\/>/gs' $x/AndroidManifest.xml)
  if [ -d $x/res ] && [ -n "$(ls $x/res)" ]; then
    find $x/res -path '*/values*' -name '*.xml' -exec perl -ni -e 'next if /name="android:lStar"/; s/<id name=/<item type="id" name=/g; print' {} +
    res+=(-S $x/res)
  fi
done
parts=$(printf '%s' "$parts" | perl -pe 's/\s+tools:\w+="[^"]*"//g; s/\$\{applicationId\}/'$APP'/g')
perl -pe 'BEGIN{$p=shift} s|</application>|$p\n</application>|' "$parts" src/main/AndroidManifest.xml > $A/AndroidManifest.xml
aapt package -f -m --no-crunch --auto-add-overlay --non-constant-id -M $A/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  -J $R --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx $APP | paste -sd:)" -F $A/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $A/AndroidManifest.xml $A/resources.ap_ $APP > target/test-classes/com/android/tools/test_config.properties
echo "$sig" > $A/sig
rm -rf $A/main $A/test
