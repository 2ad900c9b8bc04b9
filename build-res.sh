#!/bin/bash
# Links app and library resources with Debian's aapt and makes R for each package; puts AAR classes on the class path.
# Usage: build-res.sh [BUILD_DIR]   (Maven passes its build folder, target/ by default)
set -e
T=${1:-target}
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/aar/x"
S=""; PK=""
# a version left from an earlier build beside the current one: keep the newest only
for a in $(ls "$T"/aar/*.aar | sort -rV); do
  n=$(basename "$a" .aar); b=${n%-*}
  case " $SEEN " in *" $b "*) rm -rf "$a" "$T/aar/x/$n";; *) SEEN="$SEEN $b";; esac
done
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/x/$n; mkdir -p "$d"
  (cd "$d" && unzip -qo "../../$n.aar" 'res/*' AndroidManifest.xml classes.jar 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$(realpath "$d/classes.jar")" -x 'META-INF/*' 2>/dev/null || true)
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s/ android:lStar="[^"]*"//g' {} +
    S="$S -S $d/res"; PK="$PK:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m -M AndroidManifest.xml -S res $([ -d assets ] && echo "-A assets") $S --auto-add-overlay ${PK:+--extra-packages ${PK#:}} \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/classes/resources.ap_"
