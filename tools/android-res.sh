#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin). Needs: unzip, javac, aapt and
# /usr/share/android-framework-res/framework-res.apk (apt-get install aapt android-framework-res).
#  1. unzips classes.jar of every AAR in target/aar/main into target/classes and of every AAR in
#     target/aar/test into target/test-classes (Maven puts those directories first on the class paths);
#  2. links src/main/res with the res/ of all AARs using aapt: target/resources.ap_ for Robolectric,
#     and R.java for the app package and every library package (--extra-packages);
#  3. compiles the library R classes into target/classes (the app's own R is left out when
#     src/main/java/<package>/R.java exists, as a hand-kept one does);
#  4. writes com/android/tools/test_config.properties into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# framework resources to link against: Debian's (Android 10) unless ANDROID_FRAMEWORK_RES names another
# apk (one zipped from resources.arsc + AndroidManifest.xml of android-all 14 works; 15's does not)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "android-res.sh: run apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/x" "$T/gen-r" && mkdir -p "$T/aar/x" "$T/gen-r" "$T/classes" "$T/test-classes"
res_args=(); packages=()
has_lstar=$(unzip -p "$FRAMEWORK" resources.arsc | grep -ac lStar || true)
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      # keep META-INF: kotlinc needs the *.kotlin_module files to find top-level functions
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" || [ $? = 11 ]; }   # 11: empty jar (-ktx shims)
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand
      { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      # Debian's framework-res.apk (Android 10) lacks android:lStar (API 31), which androidx.core's
      # ColorStateListItem styleable names. A plain attr called android_lStar keeps the field
      # R.styleable.ColorStateListItem_android_lStar that ResourcesCompat reads (never set, so unused)
      [ "$has_lstar" != 0 ] || { grep -rl '"android:lStar"' "$d/res" || true; } | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'
      res_args+=(-S "$d/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done

# the manifest linked into the resource apk, which Robolectric reads: the app's, plus the ComponentActivity that
# androidx.compose.ui:ui-test-manifest would merge in (createComposeRule() launches it)
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$MANIFEST" > "$T/test-manifest/AndroidManifest.xml"
app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/gen-r" --extra-packages "$extra" -F "$T/resources.ap_"

# library R classes (and the app's unless it keeps its own R.java)
app_r=$T/gen-r/${app_pkg//.//}/R.java
kept_r=src/main/java/${app_pkg//.//}/R.java
if [ -f "$kept_r" ]; then
  # the app keeps its own R.java: leave aapt's out, but fail when a resource that exists got another
  # id than the kept field (pin ids in src/main/res/values/public.xml); fields with no resource are left out
  mkdir -p "$T/app-r" && mv "$app_r" "$T/app-r/R.java"
  ids() { awk '/class [a-z]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i+1) }
               /int [A-Za-z0-9_]+ *= *0x/ { gsub(/.*int +|;.*/, ""); gsub(/ /, ""); sub(/=/, " "); print c "." $0 }' "$1" | sort; }
  diff_ids=$(join <(ids "$kept_r") <(ids "$T/app-r/R.java") | awk '$2 != $3')
  [ -z "$diff_ids" ] || { echo "android-res.sh: ids in $kept_r that differ from aapt's (name kept aapt; see $T/app-r/R.java):" >&2; echo "$diff_ids" >&2; exit 1; }
fi
find "$T/gen-r" -name R.java > "$T/gen-r/sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/gen-r/sources.txt"

mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res.sh: $(ls "$T"/aar/main/*.aar | wc -l) main AARs, $(ls "$T"/aar/test/*.aar 2>/dev/null | wc -l) test AARs, ${#res_args[@]}/2 res dirs, R for: $app_pkg $extra"
