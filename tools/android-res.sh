#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs that
# the dependency plugin copied: their classes go to target/classes (test-only ones to
# target/test-classes) and their res/ are linked with the app's res by Debian's aapt, which writes R
# for the app and every library package, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"

res=()
pkgs=org.litepal:com.marvhong.videoeffect
for f in "$t"/aars/main/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -d "$d/res" ] || continue
  case "$d" in
    */cropper-*)
      # The cropper ships an app template's theme and name, which would override QMUI's AppBaseTheme.
      rm -rf "$d/res/values-v11" "$d/res/values-v14"
      perl -0pi -e 's#<style.*?</style>##gs; s#<string name="app_name">.*?</string>##' "$d/res/values/values.xml" ;;
  esac
  # aapt 1 reads no <id name="x"/> in values.
  find "$d/res" -name 'values*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
done

for f in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$f")" ] && continue
  d="$t/aar/test-$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*' 2>/dev/null
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$pkgs" -F "$t/app.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.sazyii.jahjhi.nni
EOF
