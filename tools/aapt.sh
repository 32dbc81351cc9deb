#!/usr/bin/env bash
# Does for the Maven build what Maven can't do for Android: it puts the classes of the AARs that
# copy-dependencies left in target/aar/main (target/aar/test for the tests' own) on the class path,
# runs Debian's aapt on the app's and the AARs' resources for R and the resource apk, and writes
# com/android/tools/test_config.properties, through which Robolectric finds the apk and manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/exploded"
mkdir -p "$t/aar/exploded" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/exploded/$name
  unzip -qo "$aar" -d "$dir"
  if [ ! -f "$t/aar/main/$name.aar" ]; then
    unzip -qo "$dir/classes.jar" -d "$t/test-classes"
    continue
  fi
  # The project's own EventBus replaces firebase-components' class of that name.
  case $name in
    com.google.firebase.firebase-components-*) unzip -qo "$dir/classes.jar" -x 'com/google/firebase/components/EventBus*' -d "$t/classes" ;;
    *) unzip -qo "$dir/classes.jar" -d "$t/classes" ;;
  esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenralin.limecart3
END
