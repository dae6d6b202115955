#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as Android's own build would: unpacks each AAR
# that Maven copied to TARGET/aars (its classes go to TARGET/classes), writes the R sources of
# Capacitor and every AAR, the resource apk and the merged assets, and tells Robolectric where
# they are. Usage: link-resources.sh TARGET CAPACITOR_MAIN
set -euo pipefail
target=$1 capacitor=$2
[ -d "$capacitor" ] || npm ci --no-audit --no-fund
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/assets" "$target/generated-sources/r"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets"
    [ -d "$dir/res" ] || continue
    # aapt 1 takes no <id name="x"/> and no android:lStar (API 31) of Debian's API 29 framework.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    resources+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's own R is the checked-in one, whose ids res/values/public.xml keeps.
rm "$target/generated-sources/r/com/zalberio/pavview/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath "$target/assets")
android_custom_package=com.zalberio.pavview
PROPERTIES
