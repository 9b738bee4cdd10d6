#!/usr/bin/env bash
# Android step of the Maven build, run by maven-antrun-plugin in generate-sources (cwd = project dir):
#  1. explodes every AAR; AARs still built against the old support library (android.support.*) are
#     first rewritten to AndroidX with Jetifier (tools/Jetify.java);
#  2. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs:
#     target/test-classes), so Kotlin, javac and Surefire see them on the class path;
#  3. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) against framework-res.apk into
#     target/resources.ap_ (assets included), and writes R.java for the app package and for every
#     library package whose classes use their own R class;
#  4. generates view binding classes from src/main/res/layout* with AGP's generator (tools/ViewBinding.java);
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Inputs: target/aar-main.txt and target/aar-test.txt (AAR paths, ':'-separated), written by
# maven-dependency-plugin:build-classpath with includeTypes=aar; TOOLS_CLASSPATH (Jetifier and the
# data binding compiler, the antrun plugin's class path) from the pom.
set -euo pipefail
trap 'echo "android-res: failed at line $LINENO: $BASH_COMMAND" >&2' ERR
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
TOOLS=$(cd "$(dirname "$0")" && pwd)
T=${1:-target}; mkdir -p "$T"; T=$(cd "$T" && pwd)
GEN=$T/generated-sources/android   # R.java + bindings (a source root, added by the pom)
W=$T/aar                           # exploded AARs
: "${TOOLS_CLASSPATH:?set by the pom (maven-antrun-plugin)}"
command -v aapt >/dev/null || { echo "aapt missing: run tools/install-apt.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: run tools/install-apt.sh" >&2; exit 1; }

rm -rf "$W" "$GEN" "$T/viewbinding"
mkdir -p "$W/ids/values" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# contains CLASSES_JAR STRING: true if a class file in the jar holds STRING
contains() { [ -f "$1" ] && { unzip -p "$1" '*.class' 2>/dev/null || true; } | grep -aqF "$2"; }
# needs_jetifier CLASSES_JAR: true if its classes use android.support classes that it does not hold
# itself (androidx.core, for one, keeps a few android.support.v4 classes of its own)
needs_jetifier() {
  [ -f "$1" ] || return 1
  local used own
  used=$({ unzip -p "$1" '*.class' 2>/dev/null || true; } | { grep -aoE 'android/support/[A-Za-z0-9_/]+' || true; } | sort -u)
  own=$(unzip -Z1 "$1" | sed -n 's#^\(android/support/[A-Za-z0-9_/]*\).*\.class$#\1#p' | sort -u)
  [ -n "$(comm -23 <(echo "$used") <(echo "$own"))" ]
}

# 1. explode (dir -> class directory it feeds)
dirs=(); class_dirs=(); jetify=()
for list in main test; do
  [ -f "$T/aar-$list.txt" ] || continue
  for aar in $(tr ':' ' ' < "$T/aar-$list.txt"); do
    d=$W/$((${#dirs[@]} + 1))-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    dirs+=("$d"); class_dirs+=("$([ $list = main ] && echo "$T/classes" || echo "$T/test-classes")")
    if needs_jetifier "$d/classes.jar"; then jetify+=("$aar" "$d.aar"); fi
  done
done
if [ ${#jetify[@]} -gt 0 ]; then
  java -cp "$TOOLS_CLASSPATH" "$TOOLS/Jetify.java" "${jetify[@]}"
  for ((i = 1; i < ${#jetify[@]}; i += 2)); do
    rm -rf "${jetify[i]%.aar}"; unzip -qo "${jetify[i]}" -d "${jetify[i]%.aar}"
  done
fi

# 2. classes, and what aapt needs from each AAR
res_args=(-S src/main/res)
asset_args=()
if [ -d src/main/assets ]; then asset_args+=(-A src/main/assets); fi
extra_pkgs=()
for i in "${!dirs[@]}"; do
  d=${dirs[i]}; cd_=${class_dirs[i]}
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$cd_"; fi
  done
  [ "$cd_" = "$T/classes" ] || continue               # test-only AARs: classes only
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name=".."/> tag and rejects a format on a redeclared android: attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class is needed for a library package only if its classes use <package>/R$...
  if contains "$d/classes.jar" "${pkg//.//}/R\$"; then extra_pkgs+=("$pkg"); fi
done

for c in "$T/classes" "$T/test-classes"; do   # jar metadata that must not sit in a class directory
  rm -rf "$c/module-info.class" "$c/META-INF/MANIFEST.MF" "$c/META-INF/versions"
done

# 3. aapt v1 reads a file at a time: '@id/x' used before its '@+id/x' (a forward reference) fails.
#    Declare every id of every layout up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  { cat src/main/res/layout*/*.xml "$W"/*/res/layout*/*.xml 2>/dev/null || true; } | { grep -ohE '@\+id/[A-Za-z0-9_.]+' || true; } | sort -u \
    | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$W/ids/values/ids.xml"
res_args+=(-S "$W/ids")

# EXTRA_R_PACKAGES (':'-separated, optional): more packages that need an R class (e.g. for stand-ins of SDKs)
if [ -n "${EXTRA_R_PACKAGES:-}" ]; then IFS=: read -ra more <<< "$EXTRA_R_PACKAGES"; extra_pkgs+=("${more[@]}"); fi
extra=$(IFS=:; echo "${extra_pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" -F "$T/resources.ap_"

# 4. view bindings
java -cp "$TOOLS_CLASSPATH" "$TOOLS/ViewBinding.java" src/main/res "$GEN" "$APP_PACKAGE" "$T/viewbinding"

# 5. Robolectric reads these three keys (binary resources)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res: ${#dirs[@]} AARs ($((${#jetify[@]} / 2)) jetified), $((${#res_args[@]} / 2)) res dirs," \
  "R for $APP_PACKAGE + ${#extra_pkgs[@]} library packages, $(ls "$GEN/${APP_PACKAGE//.//}/databinding" | wc -l) bindings"
