#!/bin/bash
# Lays out what the Android build tools would: the libraries' classes, one resource apk linked by
# Debian's aapt, an R class for each library package, and Robolectric's config naming them.
set -e
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/r" "$T/assets" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for f in "$T"/lib/*; do
  n=$(basename "$f")
  if [[ $n != *.aar ]]; then unzip -qo "$f" -x 'META-INF/*' -d "$T/classes"; continue; fi
  d=$T/aar/${n%.aar}
  unzip -qo "$f" -d "$d"
  # Maven puts no AAR on a class path: their classes join the app's.
  unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  # aapt 1 reads neither <id name=.../> nor API 31's android:lStar; the renamed attr keeps the
  # field name that core's classes read.
  find "$d/res" -name 'values*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
done
cp -r $CAP/assets/. src/main/assets/. "$T/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$T/assets" \
  --extra-packages "$pkgs" -J "$T/r" -F "$T/app.apk"
# The app keeps its own R, whose ids res/values/public.xml pins.
rm -r "$T/r/app"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_merged_assets=$T/assets
android_custom_package=app.talrano.cinema
EOF
