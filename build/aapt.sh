#!/usr/bin/env bash
# Unpacks the AARs that the pom copied, puts their classes in the output folder, and makes with
# Debian's aapt R.java for the app and for every library that has resources, and the resource apk
# that Robolectric loads. Called by the pom: aapt.sh AAR_DIR TARGET_DIR
set -euo pipefail
aars="$1"; target="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
apk="$target/resources.ap_"
mkdir -p "$gen" "$target/classes"

res_args=(); packages=()
while IFS= read -r aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done < <(find "$aars" -name '*.aar' | sort)
rm -rf "$target/classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$apk"

# Robolectric reads the app's manifest and resources from here.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.privivo.atem
PROPS
