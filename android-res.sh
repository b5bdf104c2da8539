#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. unzip each AAR copied by maven-dependency-plugin into target/aar/<name>/
#  2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor)
#  3. aapt: app res + every AAR res -> R.java (app + every AAR package, same ids)
#     and the binary resource apk target/probe-resources.ap_
#  4. write Robolectric's com/android/tools/test_config.properties
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
FILES="$T/aar-files"          # maven-dependency-plugin copy-dependencies output
AAR="$T/aar"
GEN="$T/generated-sources/r"
APK="$T/app-resources.ap_"
CFG_DIR="$T/generated-test-resources/robolectric/com/android/tools"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.belveren.drum.pad.machine.beat
# R classes for the SDK packages whose code imports or uses its own R (same ids as the app's)
OWN_PKGS="com.lorrafen.ads com.lorrafen.consent com.lorrafen.crosspromo com.lorrafen.rate com.lorrafen.web com.belveren.drum.pad.machine.beat.target"

# The set of AARs (file names carry versions) changed since the last run, e.g. a dependency
# was added/removed/upgraded without `mvn clean`? Then start over: classes unzipped from an
# old AAR would otherwise linger in target/classes (javac/kotlinc recompile the app anyway).
CFG="$CFG_DIR/test_config.properties"
STAMP="$AAR/.aar-set"
SET=$(cd "$FILES" 2>/dev/null && find . -name '*.aar' | sort)
if [ "$SET" != "$(cat "$STAMP" 2>/dev/null)" ]; then
  rm -rf "$AAR" "$APK" "$T/classes" "$T/test-classes"
fi
# Up to date? (no resource input newer than the resource apk) -> skip, javac sees the same R.java
if [ -f "$APK" ] && [ -f "$CFG" ] && [ -d "$GEN" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/assets" \
     "$BASE/src/main/AndroidManifest.xml" "$0" -newer "$APK" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 1 + 2: unpack AARs, classes onto the class path
rm -rf "$AAR"; mkdir -p "$AAR" "$T/classes" "$T/test-classes"
printf '%s' "$SET" > "$STAMP"
unpack() {   # $1 = aar file, $2 = classes destination
  local name; name=$(basename "$1" .aar)
  [ -d "$AAR/$name" ] && return 0
  mkdir -p "$AAR/$name"
  unzip -q -o "$1" -d "$AAR/$name"
  for j in "$AAR/$name/classes.jar" "$AAR/$name"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}
shopt -s nullglob
for f in "$FILES"/main/*.aar; do unpack "$f" "$T/classes"; done
for f in "$FILES"/test/*.aar; do unpack "$f" "$T/test-classes"; done   # main ones are skipped

# aapt 1 rejects re-declaring a framework attr with a format inside <declare-styleable>
# (constraintlayout 2.x: <attr format="float" name="android:alpha"/> -> 'already been defined'):
# drop the format, the framework's definition is used anyway
for v in "$AAR"/*/res/values*/*.xml; do
  grep -q 'name="android:[^"]*" format=\|format="[^"]*" name="android:' "$v" || continue
  sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' "$v"
done

# 3: aapt over app res + main AAR res
res_args=(-S "$BASE/src/main/res")
pkgs=($OWN_PKGS)
for f in "$FILES"/main/*.aar; do
  lib="$AAR/$(basename "$f" .aar)"
  [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] && res_args+=(-S "$lib/res")
  # an R class for every AAR whose own R had fields (non-empty R.txt), even without res/
  [ -s "$lib/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
extra=""
[ ${#pkgs[@]} -gt 0 ] && extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN" "$CFG_DIR"
assets_args=()
mkdir -p "$BASE/src/main/assets"; assets_args=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" -F "$APK" \
  ${extra:+--extra-packages "$extra"}

# aapt's R.java is ~85% javadoc (1.8 MB per package here): drop it, javac/kotlinc run ~2x faster
find "$GEN" -name R.java | while read -r r; do
  awk '/^[ \t]*\/\*\*/ {c=1} c {if (/\*\//) c=0; next} {print}' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
done

# 4: where Robolectric finds manifest, binary resources and assets
cat > "$CFG" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(( ${#res_args[@]} / 2 )) res dirs; R.java for $APP_PKG${extra:+:$extra}"
