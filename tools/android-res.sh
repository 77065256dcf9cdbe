#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources).
#   1. unzips every AAR that maven-dependency-plugin copied to target/aar/
#   2. puts each AAR's classes.jar (and libs/*.jar) onto the class path by unpacking it into
#      target/classes (on both the compile and the test class path)
#   3. runs Debian's aapt over src/main/res + every AAR's res/ -> R.java (app package + library
#      packages) in target/generated-sources/r, and target/resources.ap_
#   4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
# Usage: android-res.sh <basedir> <app package>
set -euo pipefail
base=${1:?basedir}; app_pkg=${2:?app package}
t="$base/target"; aars="$t/aar"; unp="$t/aar-unpacked"; gen="$t/generated-sources/r"
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "android-res.sh: $fw missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$unp" "$gen"; mkdir -p "$unp" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res_args=(); libs=()
for f in "$aars"/*.aar; do
  n=$(basename "$f" .aar); d="$unp/$n"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 predates things newer AARs write in their merged values files:
    #   <id name="x"/> (-> <item type="id" name="x"/>), and a format on an android: attr in a styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    # ...and forward references to ids declared later in the same layout: "@id/x" -> "@+id/x"
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  # a library whose R.txt lists symbols reads them from its own R class at run time
  if [ -s "$d/R.txt" ]; then
    libs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')=$d/R.txt")
  fi
done

app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  --output-text-symbols "$t" \
  -J "$gen" -F "$t/resources.ap_"

# one small R class per library package (only the symbols its R.txt lists, with the app's ids);
# the app package got aapt's full R above
declare -A rtxts=()
for entry in "${libs[@]}"; do
  pkg=${entry%%=*}
  [ "$pkg" = "$app_pkg" ] && continue
  rtxts[$pkg]="${rtxts[$pkg]:-}|${entry#*=}"
done
for pkg in "${!rtxts[@]}"; do
  IFS='|' read -r -a files <<< "${rtxts[$pkg]#|}"
  out="$gen/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -f "$(dirname "$0")/library-r.awk" "$t/R.txt" "${files[@]}" > "$out"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
