#!/usr/bin/env bash
# Makes the Android libraries (AARs) usable by a plain Maven build.
#
# Maven never puts an .aar on a class path, and the androidx POMs name their
# dependencies as jars that are not published. This script:
#   1. collects the project's dependency graph (POMs only: dependency:tree);
#   2. downloads the .aar of every node whose POM says <packaging>aar</packaging>;
#   3. installs each AAR's classes.jar into the local Maven repository as that
#      artifact's .jar (an empty jar for Kotlin-Multiplatform "root" modules,
#      which publish no file of their own), so normal transitive resolution works;
#   4. unpacks each AAR's res/, R.txt and AndroidManifest.xml under build/android/aars
#      (tools/android-res.sh then builds the app's resource APK and the library R classes).
# It is idempotent and skips all work when pom.xml has not changed since the last run.
#
# Usage: tools/android-prep.sh [extra mvn args, e.g. -Dmaven.repo.local=/path]
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
OUT="$ROOT/build/android"
MVN=(mvn -B -q "$@")
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

stamp_now=$(cat pom.xml tools/android-prep.sh | sha256sum | cut -d' ' -f1)
if [[ -f "$OUT/.stamp" && "$(cat "$OUT/.stamp")" == "$stamp_now" && -z "${ANDROID_PREP_FORCE:-}" ]]; then
  exit 0
fi
rm -rf "$OUT"; mkdir -p "$OUT/aars" "$OUT/tmp"

REPO=$("${MVN[@]}" help:evaluate -Dexpression=settings.localRepository -DforceStdout -Dstyle.color=never | sed 's/\x1b\[[0-9;]*m//g' | tail -1)
[[ -d "$REPO" ]] || mkdir -p "$REPO"

# 1. dependency graph (collection only: needs POMs, not the missing jars)
"${MVN[@]}" "$DEP_PLUGIN:tree" -DoutputFile="$OUT/tree.txt"
sed -n '2,$p' "$OUT/tree.txt" | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:[a-z]+:[^: ]+:[a-z]+' \
  | awk -F: '{print $1":"$2":"$4}' | sort -u > "$OUT/nodes.txt"

# 2. which of them are AARs
: > "$OUT/aar-nodes.txt"
while IFS=: read -r g a v; do
  pom="$REPO/${g//.//}/$a/$v/$a-$v.pom"
  if [[ -f "$pom" ]] && grep -q '<packaging>aar</packaging>' "$pom"; then echo "$g:$a:$v" >> "$OUT/aar-nodes.txt"; fi
done < "$OUT/nodes.txt"

# download all .aar files in one Maven run (a throw-away POM; KMP root modules have no .aar: ignored)
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.prep</groupId><artifactId>aar-fetch</artifactId><version>0</version><packaging>pom</packaging><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$OUT/aar-nodes.txt"
  echo '</dependencies></project>'
} > "$OUT/tmp/fetch-pom.xml"
"${MVN[@]}" -f "$OUT/tmp/fetch-pom.xml" "$DEP_PLUGIN:resolve" > "$OUT/fetch.log" 2>&1 || true

extract() { # zip entry-or-dir dest
  if command -v unzip >/dev/null; then unzip -qo "$1" "$2" -d "$3" 2>/dev/null || true
  else (mkdir -p "$3" && cd "$3" && jar xf "$1" "$2" 2>/dev/null || true); fi
}
mkdir -p "$OUT/tmp/empty"; (cd "$OUT/tmp" && jar cf empty.jar -C empty .)

# 3./4. install classes.jar as the artifact's jar, unpack resources
n_aar=0; n_root=0
while IFS=: read -r g a v; do
  dir="$REPO/${g//.//}/$a/$v"; aar="$dir/$a-$v.aar"; jarf="$dir/$a-$v.jar"
  if [[ -f "$aar" ]]; then
    n_aar=$((n_aar+1))
    dest="$OUT/aars/$g~$a~$v"; mkdir -p "$dest"
    extract "$aar" 'classes.jar' "$dest"; extract "$aar" 'R.txt' "$dest"
    extract "$aar" 'AndroidManifest.xml' "$dest"; extract "$aar" 'res/*' "$dest"
    extract "$aar" 'libs/*' "$dest"
    if [[ -f "$dest/classes.jar" ]]; then cp -f "$dest/classes.jar" "$jarf"; else cp -f "$OUT/tmp/empty.jar" "$jarf"; fi
    if compgen -G "$dest/libs/*.jar" >/dev/null; then echo "WARN: $g:$a:$v has libs/*.jar (not on class path)" >&2; fi
  elif [[ ! -f "$jarf" ]]; then
    n_root=$((n_root+1)); cp -f "$OUT/tmp/empty.jar" "$jarf"   # KMP root module: no file of its own
  fi
done < "$OUT/aar-nodes.txt"

# aapt (v1) does not know aapt2's <id name="x"/> shorthand; framework attributes newer than
# framework-res.apk (e.g. android:lStar, API 31) are dropped from the libraries' values
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[[ -f "$FRAMEWORK_RES" ]] || { echo "framework-res.apk missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
find "$OUT"/aars/*/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} + 2>/dev/null || true
aapt dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -oE 'android:attr/[A-Za-z_]+' | cut -d/ -f2 | sort -u > "$OUT/tmp/fw-attrs.txt"
grep -rhoE 'name="android:[A-Za-z_]+"' "$OUT"/aars/*/res/values* 2>/dev/null | sed -E 's/name="android:([A-Za-z_]+)"/\1/' | sort -u > "$OUT/tmp/used-attrs.txt"
for x in $(comm -23 "$OUT/tmp/used-attrs.txt" "$OUT/tmp/fw-attrs.txt"); do
  echo "android-prep: dropping android:$x (unknown to $(basename "$FRAMEWORK_RES"))" >&2
  find "$OUT"/aars/*/res -path '*/values*/*.xml' -exec sed -i -E "/<attr name=\"android:$x\"[^>]*\/>/d; /<item name=\"android:$x\"[^>]*>.*<\/item>/d" {} +
done
echo "android-prep: $n_aar AARs installed as jars, $n_root KMP root modules stubbed" >&2
echo "$stamp_now" > "$OUT/.stamp"
