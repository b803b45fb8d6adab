#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven resolves but puts on no class path, and compiles their
# resources with the app manifest through Debian's aapt, so that javac, kotlinc and Robolectric see them.
# Usage: android-res.sh TARGET_DIR FRAMEWORK_RES_APK AAR...
set -euo pipefail
target=$1; framework=$2; shift 2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar; classes=$target/classes; gen=$target/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$classes" "$gen"
res_args=(); packages=()
for aar in "$@"; do
  dir=$work/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    # kotlinc finds the libraries' top-level functions through their .kotlin_module files.
    unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e 's|android:lStar|android_lStar|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$work/app-res/values"
cat > "$work/app-res/values/attrs.xml" <<'XML'
<resources><attr name="android_lStar" format="float"/></resources>
XML
[ -d "$base/src/main/res" ] && res_args=(-S "$base/src/main/res" "${res_args[@]}")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$work/app-res" "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/app.ap_"
javac -nowarn -d "$classes" $(find "$gen" -name R.java)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
PROPS
