#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
# Environment (set in the pom):
#   APP_PACKAGE        R.java with the real ids is generated for this package
#   EXTRA_R_PACKAGES   optional a:b:c - source packages that `import their.own.R` (they share the app's ids)
#   ANDROID_ALL_COORDS org.robolectric:android-all:<version> that Robolectric will ask for
#   ANDROID_ALL_JAR    path of that jar as resolved by Maven
# Inputs : target/aar/main/*.aar, target/aar/test/*.aar   (maven-dependency-plugin copy-dependencies)
#          src/main/AndroidManifest.xml, src/main/res, [src/main/assets]
# Outputs: target/classes/**          <- classes.jar (+ libs/*.jar) of every main AAR
#          target/test-classes/**     <- classes.jar of test-only AARs (androidx.test:monitor, ...)
#          target/generated-sources/r <- R.java for the app package and every AAR package
#          target/android/resources.ap_  <- resource APK for Robolectric binary resources
#          target/generated-test-resources/android/com/android/tools/test_config.properties
#          target/generated-test-resources/android/robolectric-deps.properties
# Needs  : aapt + android-framework-res (Debian: apt-get install -y aapt android-framework-res), unzip
set -euo pipefail

: "${APP_PACKAGE:?}" "${ANDROID_ALL_COORDS:?}" "${ANDROID_ALL_JAR:?}"
EXTRA_R_PACKAGES="${EXTRA_R_PACKAGES:-}"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/android" "$T/generated-test-resources/android"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android" \
         "$T/generated-test-resources/android/com/android/tools"

# --- 1. unpack AARs -----------------------------------------------------------------
unpack_classes() { # aar destdir
  local x="$T/aar/x/$(basename "$1" .aar)"
  mkdir -p "$x"
  unzip -q -o "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$2"
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
  return 0
}
shopt -s nullglob
for aar in "$T"/aar/main/*.aar; do unpack_classes "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

# --- 2. make AAR resources digestible by aapt (v1) --------------------------------------
#  - <id name="x"/>                      -> <item type="id" name="x"/>   (aapt1 has no <id> tag)
#  - <attr format=".." name="android:x"/> -> <attr name="android:x"/>    (aapt1: "already defined")
RES_ARGS=()
PACKAGES=()
IDS="$T/aar/x/_ids/res/values"
mkdir -p "$IDS"
for aar in "$T"/aar/main/*.aar; do
  x="$T/aar/x/$(basename "$aar" .aar)"
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  PACKAGES+=("$pkg")
  if [ -d "$x/res" ]; then
    find "$x/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
    RES_ARGS+=(-S "$x/res")
  fi
done
#  - aapt1 rejects @id/x used before its @+id/x (aapt2 accepts it): pre-declare every id that
#    any layout/menu/xml declares with @+id, plus every id listed in the AARs' R.txt
{ echo '<resources>'
  { cat "$T"/aar/x/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$T"/aar/x/*/res 2>/dev/null | cut -d/ -f2
  } | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/aapt1_ids.xml"
RES_ARGS+=(-S "$T/aar/x/_ids/res")

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

# --- 3. link: app res first (wins), AAR res as overlays --------------------------------
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_"

# --- 3b. R classes for the AAR packages ------------------------------------------------
# aapt --extra-packages would write a full copy of R.java (every resource) per package: ~2 MB
# each, slow to compile. Instead each library R.<type> extends the app's R.<type>: the JVM
# resolves androidx.appcompat.R$styleable.X through the superclass, so one set of ids is shared.
APP_R="$T/generated-sources/r/${APP_PACKAGE//.//}/R.java"
sed -i -E 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$APP_R"
TYPES=$(grep -oE 'public static class [A-Za-z_]+' "$APP_R" | awk '{print $4}')
for pkg in $( { printf '%s\n' "${PACKAGES[@]}"; tr ':' '\n' <<<"$EXTRA_R_PACKAGES"; } | grep -v '^$' | grep -vx "$APP_PACKAGE" | sort -u); do
  # a package whose R.java the sources already hold keeps it (its ids keep their values)
  [ -f "src/main/java/${pkg//.//}/R.java" ] && continue
  d="$T/generated-sources/r/${pkg//.//}"
  mkdir -p "$d"
  { echo "package $pkg;"
    echo "public final class R {"
    echo "  private R() {}"
    for t in $TYPES; do echo "  public static final class $t extends $APP_PACKAGE.R.$t {}"; done
    echo "}"; } > "$d/R.java"
done

# --- 4. tell Robolectric where the binary resources are ---------------------------------
ABS=$(pwd)
cat > "$T/generated-test-resources/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
# Robolectric resolves the SDK jar from this file instead of downloading it (no network at test time,
# independent of user.home / maven.repo.local of the forked JVM)
# (java.util.Properties: the ':' in the key must be escaped)
echo "${ANDROID_ALL_COORDS//:/\\:}=$ANDROID_ALL_JAR" > "$T/generated-test-resources/android/robolectric-deps.properties"
echo "android-prepare: $(ls "$T"/aar/main/*.aar | wc -l) main AARs, $(ls "$T"/aar/test/*.aar 2>/dev/null | wc -l) test AARs, $(find "$T/generated-sources/r" -name R.java | wc -l) R.java"
