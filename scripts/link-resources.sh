#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): what the Android Gradle plugin would do.
# - puts each AAR's classes (copied by maven-dependency-plugin into target/aar) into target/classes;
# - links src/main/res with every AAR's res as overlays, with Debian's aapt2 against Debian's framework-res.apk,
#   keeping the ids of the committed R.java (--stable-ids), into target/res.apk;
# - writes the libraries' R classes to target/generated-sources/r (the committed R.java stays the app's R);
# - points Robolectric at the linked resources (com/android/tools/test_config.properties).
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aapt2
gen=$target/generated-sources/r
rm -rf "$work" "$gen" "$target/aar-unpacked"
mkdir -p "$work/lib" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

overlays=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name/
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/lib/$name.zip"
    overlays+=(-R "$work/lib/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"

# R.java's numbers, as aapt2 stable ids (style names are dotted in resources).
awk '/public static final class/ { type = $5 }
     /public static final int/ { name = $5; value = $7; sub(";", "", value);
       if (type == "style") gsub("_", ".", name);
       print "com.qualetra.cloud:" type "/" name " = " value }' \
  "$base/src/main/java/com/qualetra/cloud/R.java" > "$work/stable-ids.txt"

aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
aapt2 link -o "$target/res.apk" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$gen" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  --auto-add-overlay \
  --stable-ids "$work/stable-ids.txt" \
  "$work/app.zip" "${overlays[@]}"
rm -f "$gen/com/qualetra/cloud/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.qualetra.cloud
PROPS
