#!/bin/bash
# Called by exec-maven-plugin in generate-sources:  android-prepare.sh <basedir> <target dir>
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aar/<name>/ and puts its classes on the class path:
#       main AARs: classes.jar (+libs/*.jar) -> target/classes
#       test AARs: classes.jar (+libs/*.jar) -> target/test-classes
#  2. runs aapt: R.java for the app package and for every AAR package that has resources
#     (except packages whose R.java is committed under src/main/java), and target/resources.ap_
#     (compiled manifest + resources.arsc + res/ + assets/) that Robolectric loads (binary resources mode).
set -euo pipefail
BASE=${1:?basedir}
T=${2:?target dir}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar"
for kind in main test; do
  dest="$T/classes"; [ $kind = test ] && dest="$T/test-classes"
  mkdir -p "$dest"
  for aar in "$T/aar-files/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    d="$T/aar/$kind/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    # aapt v1 does not know the <id name="x"/> tag of newer AARs: rewrite to <item type="id" .../>,
    if [ -d "$d/res" ]; then
      # nor a format on a framework attribute (ConstraintLayout declares android:alpha with one)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id( +)name=/<item type="id"\1name=/g;
        s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

GEN="$T/generated-sources/aapt"
rm -rf "$GEN" "$T/generated-res"; mkdir -p "$GEN"
lib_res=()
pkgs=()
committed=()
for d in "$T"/aar/main/*/; do
  [ -d "${d}res" ] && lib_res+=(-S "${d}res")
  # a library needs an R class only if its R.txt lists resources
  [ -s "${d}R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  if [ -f "$BASE/src/main/java/${pkg//.//}/R.java" ]; then
    echo "aapt: no R for $pkg (committed R.java; its ids get pinned)"
    committed+=("$BASE/src/main/java/${pkg//.//}/R.java")
    continue
  fi
  pkgs+=("$pkg")
done
# packages of this project whose R classes aapt writes too (same ids as the app's R)
pkgs+=(com.welvelin.pushwize.client.android.inbox com.longtailvideo.jwplayer)
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

aapt_cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
          -M "$BASE/src/main/AndroidManifest.xml" -I "$FW")
pub=()
if [ ${#committed[@]} -gt 0 ]; then
  # pass 1, without pins: which types does the table have?
  P1="$T/generated-res/pass1"; mkdir -p "$P1"
  "${aapt_cmd[@]}" -S "$BASE/src/main/res" "${lib_res[@]}" -J "$P1"
  passR=$(find "$P1" -name R.java | head -1)
  dotted=$(find "$BASE/src/main/res" "$T"/aar/main/*/res -path '*/values*/*.xml' 2>/dev/null \
           | xargs -r grep -ho 'name="[^"]*\.[^"]*"' | sed 's/^name="//; s/"$//' | sort -u)
  mkdir -p "$T/generated-res/public/values"
  awk -v passR="$passR" -v dotted="$dotted" -f "$BASE/build/public-xml.awk" \
      "${committed[@]}" "$passR" > "$T/generated-res/public/values/public.xml"
  pub=(-S "$T/generated-res/public")
fi

# the app's assets (fonts) go into resources.ap_ too, where Robolectric's AssetManager finds them
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi

set -x
"${aapt_cmd[@]}" -S "$BASE/src/main/res" "${pub[@]}" "${lib_res[@]}" "${assets[@]}" \
  -J "$GEN" "${extra[@]}" -F "$T/resources.ap_"
