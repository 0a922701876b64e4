#!/bin/bash
# Unpacks the androidx AARs into target/classes, makes R and the binary resources with aapt,
# and tells Robolectric where they are. AARs that only the tests need go to target/test-aar-classes. Run by Maven in generate-sources with target/ as $1.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$name" in
        multidex|recyclerview|core|customview) (cd "$target/classes" && jar xf "$dir/classes.jar");;
        *) mkdir -p "$target/test-aar-classes" && (cd "$target/test-aar-classes" && jar xf "$dir/classes.jar");;
    esac
    case "$name" in recyclerview|core) res_args+=(-S "$dir/res");; esac
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.recyclerview:androidx.core \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.renrimex
PROPS
