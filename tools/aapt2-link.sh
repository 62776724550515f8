#!/bin/bash
# Links app res/ + res/ of every unpacked AAR with aapt2; writes R.java, resources.ap_ and
# Robolectric's test_config.properties.
# usage: aapt2-link.sh <basedir> <builddir> <android-include (apk/jar with resources.arsc)>
set -euo pipefail
BASE=$1; OUT=$2; INCLUDE=$3
AAR=$OUT/aar; CRES=$OUT/res-compiled; GEN=$OUT/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml
rm -rf "$CRES" "$GEN" "$AAR" "$OUT/aar-test"; mkdir -p "$CRES" "$GEN" "$AAR" "$OUT/classes"
# unpack each AAR; its classes.jar (+ libs/*.jar) go straight into target/classes, which
# Maven puts on the javac, kotlinc and surefire class paths
for f in "$OUT"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$AAR/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -q -o "$j" -d "$OUT/classes"; fi
  done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"
# AARs that only tests use (androidx.test:monitor, ...): classes into target/test-classes
mkdir -p "$OUT/test-classes"
for f in "$OUT"/aar-files-test/*.aar; do
  [ -e "$f" ] || continue
  [ -e "$OUT/aar-files/$(basename "$f")" ] && continue
  d="$OUT/aar-test/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' -d "$d" 2>/dev/null || true
  if [ -e "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$OUT/test-classes"; fi
done
RARGS=(); EXTRA=()
if [ -d "$AAR" ]; then
  for d in $(ls -d "$AAR"/*/ | sort); do
    name=$(basename "$d")
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    # androidx.cardview's R is a source file of the app (its ids are pinned below)
    [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && EXTRA+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --legacy --dir "$d/res" -o "$CRES/$name.flata"
      RARGS+=(-R "$CRES/$name.flata")
    fi
  done
fi
# the gallery module's code (com.lanberix.gallery) reads its resources through com.lanberix.gallery.R
EXTRA+=(com.lanberix.gallery)
aapt2 compile --dir "$BASE/src/main/res" -o "$CRES/zz-app.flata"
# the ids that src/main/java/androidx/cardview/R.java fixes keep their values
APP_PKG=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
STABLE=$OUT/stable-ids.txt
awk -v pkg="$APP_PKG" '/static final class/ {t=$5} /public static final int [A-Za-z_]+ = [0-9]+;/ && t!="styleable" {
  n=$5; v=$7; sub(/;/,"",v); if (t=="style") gsub(/_/,".",n); printf "%s:%s/%s = 0x%08x\n", pkg, t, n, v }' \
  "$BASE/src/main/java/androidx/cardview/R.java" > "$STABLE"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt2 link -I "$INCLUDE" --manifest "$MANIFEST" --auto-add-overlay --stable-ids "$STABLE" \
  "${RARGS[@]}" -R "$CRES/zz-app.flata" "${ASSETS[@]}" \
  --java "$GEN" --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
  -o "$OUT/resources.ap_"
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt2: linked $(( ${#RARGS[@]} / 2 )) AAR res dirs, $(find "$GEN" -name R.java | wc -l) R.java files"
