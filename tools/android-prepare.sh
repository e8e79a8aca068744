#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aar-files/{main,test}. Needs Debian's packages aapt and android-framework-res, and unzip.
#  1. unzips every main AAR into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes; test-only AARs (androidx.test:monitor, ...) go into target/test-classes
#  2. framework-res.apk is Android 10 (API 29): tools/FrameworkSupplement.java declares the framework
#     resources made public since then (android:attr/lStar, ...) with their ids from android.R of the
#     android-all jar, in an "android" package built with `aapt package -x`; it is included first
#  3. aapt2 compiles src/main/res + every AAR's res/ (+ their assets) into
#       target/android/resources.ap_          (resources.arsc + binary manifest, read by Robolectric)
#       target/generated-sources/r/**/R.java  (R of the app package, of EXTRA_PACKAGES and of every AAR package)
#     Packages with an R.java in the compiled sources get none. The resources named in the first
#     commit's R files (PINS: the compiled ones and those kept in src/main/r-pins) keep their numbers
#     (--stable-ids), checked afterwards.
#  4. writes target/generated-test-resources/android/com/android/tools/test_config.properties
# env: PROJECT_DIR BUILD_DIR FRAMEWORK_RES ANDROID_ALL_JAR [EXTRA_PACKAGES=a.b:c.d]
set -euo pipefail
PROJECT_DIR=${PROJECT_DIR:-$(pwd)}
BUILD_DIR=${BUILD_DIR:-$PROJECT_DIR/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$PROJECT_DIR/src/main/AndroidManifest.xml
APP_RES=$PROJECT_DIR/src/main/res
ASSETS=$PROJECT_DIR/src/main/assets
AAR_DIR=$BUILD_DIR/aar
GEN=$BUILD_DIR/generated-sources/r
OUT=$BUILD_DIR/android
CFG=$BUILD_DIR/generated-test-resources/android/com/android/tools
TOOLS=$PROJECT_DIR/tools
AAPT2=$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
[ -f "${ANDROID_ALL_JAR:-}" ] || { echo "ANDROID_ALL_JAR (org.robolectric:android-all jar) not set or missing" >&2; exit 1; }

unz() { # unz ZIP DEST [unzip options/patterns]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  unzip -qo "$zip" "$@" -d "$dest" 2>/dev/null || [ $? -eq 11 ]   # 11: no file matched
}
quiet_aapt_log() { # two 'android' packages make libandroidfw warn (harmless): hide those lines
  grep -v -e 'is beyond type entryCount' -e 'ResTable_typeSpec entry count inconsistent' "$1" || true
}

# ---- 1. AARs ---------------------------------------------------------------------------------
rm -rf "$AAR_DIR" "$BUILD_DIR/aar-test" "$GEN" "$OUT"
mkdir -p "$AAR_DIR" "$GEN" "$OUT" "$CFG" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes"
for kind in main test; do
  [ $kind = main ] && { dir=$AAR_DIR; cls=$BUILD_DIR/classes; } || { dir=$BUILD_DIR/aar-test; cls=$BUILD_DIR/test-classes; }
  for aar in "$BUILD_DIR"/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$dir/$(basename "$aar" .aar)
    unz "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unz "$j" "$cls" -x 'META-INF/MANIFEST.MF'
    done
  done
done

# ---- 2. supplement for framework-res.apk (cached: depends only on its inputs) -----------------
SUPP=$BUILD_DIR/android-framework-supplement
SUPP_APK=$SUPP/framework-supplement.apk
if [ ! -f "$SUPP_APK" ] || [ "$ANDROID_ALL_JAR" -nt "$SUPP_APK" ] || [ "$FRAMEWORK_RES" -nt "$SUPP_APK" ] \
   || [ "$TOOLS/FrameworkSupplement.java" -nt "$SUPP_APK" ]; then
  rm -rf "$SUPP" && mkdir -p "$SUPP"
  aapt dump resources "$FRAMEWORK_RES" > "$SUPP/framework-res.dump" 2>/dev/null
  java "$TOOLS/FrameworkSupplement.java" "$ANDROID_ALL_JAR" "$SUPP/framework-res.dump" "$SUPP/res"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$SUPP/AndroidManifest.xml"
  aapt package -f -x -M "$SUPP/AndroidManifest.xml" -S "$SUPP/res" -F "$SUPP_APK"
fi
# the supplement goes first: libandroidfw sizes a type by the first package that has it
INCLUDES=(-I "$SUPP_APK" -I "$FRAMEWORK_RES")

# ---- 3. resources -> resources.ap_ + R.java ----------------------------------------------------
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(pkg_of "$MANIFEST")
APP_R_PATH=${APP_PKG//.//}/R.java

# packages with a compiled R.java keep it: no R is generated for them
COMPILED_R=" "
PINS=()
while IFS= read -r f; do
  p=$(sed -n 's/^[[:space:]]*package[[:space:]]\{1,\}\([A-Za-z0-9_.]*\)[[:space:]]*;.*/\1/p' "$f" | head -1)
  [[ $f == "$PROJECT_DIR/src/main/java/"* ]] && COMPILED_R+="$p "
  PINS+=("$f")
done < <(find "$PROJECT_DIR/src/main/java" "$PROJECT_DIR/src/main/r-pins" -name R.java 2>/dev/null | sort)

RES_DIRS=()                                   # highest priority first
[ -d "$APP_RES" ] && RES_DIRS+=("$APP_RES")
EXTRA=()
for p in ${EXTRA_PACKAGES//:/ }; do EXTRA+=("$p"); done
A_ARGS=(); [ -d "$ASSETS" ] && A_ARGS+=(-A "$ASSETS")
for d in $(ls -d "$AAR_DIR"/*/ 2>/dev/null | sort); do
  d=${d%/}
  [ -d "$d/res" ] && RES_DIRS+=("$d/res")
  [ -d "$d/assets" ] && A_ARGS+=(-A "$d/assets")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(pkg_of "$d/AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && [[ "$COMPILED_R" != *" $p "* ]] && [[ " ${EXTRA[*]-} " != *" $p "* ]]; then
      EXTRA+=("$p")
    fi
  fi
done
EXTRA_JOINED=$(IFS=:; echo "${EXTRA[*]-}")

RDIR=$OUT/r                                   # everything aapt writes; copied to $GEN below
mkdir -p "$RDIR" "$OUT/flat"
# compile each res dir, link them as overlays (the later wins: libraries first, app last)
R_ARGS=()
for ((k=${#RES_DIRS[@]}-1; k>=0; k--)); do
  z=$OUT/flat/$k.zip
  "$AAPT2" compile --dir "${RES_DIRS[$k]}" -o "$z"
  R_ARGS+=(-R "$z")
done
java "$TOOLS/FixedRIds.java" stable "$OUT/stable-ids.txt" "$APP_PKG" "${PINS[@]}"
CMD=("$AAPT2" link -o "$OUT/resources.ap_" --manifest "$MANIFEST" "${INCLUDES[@]}"
  --java "$RDIR" ${EXTRA_JOINED:+--extra-packages "$EXTRA_JOINED"} --auto-add-overlay
  --stable-ids "$OUT/stable-ids.txt" "${A_ARGS[@]}" "${R_ARGS[@]}")
echo "${CMD[*]}" > "$OUT/aapt-command.txt"
rc=0; "${CMD[@]}" > "$OUT/aapt.log" 2>&1 || rc=$?
quiet_aapt_log "$OUT/aapt.log"
[ $rc -eq 0 ] || { echo "aapt2 failed ($rc); command in $OUT/aapt-command.txt" >&2; exit $rc; }

java "$TOOLS/FixedRIds.java" verify "$RDIR/$APP_R_PATH" "${PINS[@]}"
# copy the generated R files, except where a compiled hand-written R exists
(cd "$RDIR" && find . -name R.java) | while read -r f; do
  p=$(dirname "$f" | sed 's|^\./||; s|/|.|g')
  [[ "$COMPILED_R" == *" $p "* ]] || { mkdir -p "$GEN/$(dirname "$f")"; cp "$RDIR/$f" "$GEN/$f"; }
done

# ---- 4. Robolectric's test_config.properties (read by DefaultManifestFactory) ----------------
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prepare: R for $APP_PKG + ${#EXTRA[@]} other packages, $(stat -c %s "$OUT/resources.ap_") bytes of resources"
