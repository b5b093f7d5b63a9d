#!/usr/bin/env bash
# Android packaging steps that Maven has no plug-in for: unpacks the AARs onto the class paths,
# links all resources with Debian's aapt into R classes and a resource APK, merges the assets and
# writes Robolectric's test config. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXTRA=com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:com.google.android.gms.base:com.google.android.gms.common:androidx.savedstate:androidx.startup:androidx.work

res_args=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    dir=$T/aar-unpacked/$scope/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e '/<attr name="android:lStar"\s*\/>/d' \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done

assets=$T/merged-assets
rm -rf "$assets"; mkdir -p "$assets"
cp -r src/main/assets/. "$assets"/
cp "$CAP"/assets/native-bridge.js "$assets"/

rdir=$T/generated-sources/r
rm -rf "$rdir"; mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -S "$CAP"/res "${res_args[@]}" -A "$assets" -J "$rdir" \
  --extra-packages "$EXTRA" -F $T/resources.ap_

# androidx.core reads ColorStateListItem_android_lStar on SDK 31+; the attribute is unknown at API 29.
find "$rdir" -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([^;]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$assets
android_custom_package=app.dordalor.luck
EOF
