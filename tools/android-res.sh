#!/usr/bin/env bash
# Android build step for Maven: unpacks each support AAR into its own folder (its classes into
# target/classes), runs Debian's aapt over the app's and the AARs' resources to make R for the app
# and the libraries plus the resource package, writes Robolectric's test config and unpacks the classes of the
# AARs that only the tests use into target/test-libs.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$out"/aars/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# AARs that only the tests use (Robolectric's androidx.test): classes only
for aar in "$out"/test-aars/*.aar; do
    if [ ! -e "$out/aars/$(basename "$aar")" ] && [ ! -d "${aar%.aar}" ]; then
        mkdir -p "${aar%.aar}"
        unzip -qo "$aar" -d "${aar%.aar}"
        if [ -f "${aar%.aar}/classes.jar" ]; then unzip -qo "${aar%.aar}/classes.jar" -d "$out/test-libs"; fi
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=uni.dcloud.io.uniplugin_lecheng
PROPS
