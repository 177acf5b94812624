#!/usr/bin/env bash
# Run by Maven (generate-sources), with Capacitor's src/main as $1: unpacks the AARs that Maven copied to
# target/libs onto the class path, links the app's resources with Capacitor's and the AARs' through Debian's
# aapt into target/rutas.ap_ (R for the library packages in target/generated-sources/r), and points Robolectric
# at them.
set -euo pipefail
cap=$1 t=$PWD/target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=() pkgs=com.getcapacitor.android
for f in "$t"/libs/*; do
  n=$(basename "${f%.*}") out=$t/classes
  [[ $n == monitor-* ]] && out=$t/test-classes  # Robolectric's androidx.test:monitor
  if [[ $f == *.aar ]]; then
    unzip -qo "$f" -d "$t/aar/$n"
    for j in "$t/aar/$n"/classes.jar "$t/aar/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$t/aar/$n/res" ]; then
      res+=(-S "$t/aar/$n/res")
      pkgs+=:$(grep -o 'package="[^"]*"' "$t/aar/$n/AndroidManifest.xml" | cut -d'"' -f2)
    fi
  else
    unzip -qo "$f" -d "$out"
  fi
done
find "$t/classes" -name module-info.class -delete
# aapt 10 knows neither aapt2's <id name=…/> nor API 31's android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' "$t"/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$gen" -F "$t/rutas.ap_"
rm "$gen/wtf/mexi/rutas/R.java"  # the app's R is the checked-in one
# core's code still reads the dropped attribute's index: it gets lStar's.
sed -i 's/\(.*ColorStateListItem_\)lStar\( = [0-9]*;\)/&\n\1android_lStar\2/' $(grep -rl ColorStateListItem_lStar "$gen")
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/rutas.ap_
android_custom_package=wtf.mexi.rutas
END
