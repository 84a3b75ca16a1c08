#!/bin/bash
# Called by Maven with the main and all AARs (path lists): unpacks them, generates R classes and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
A=target/android; rm -rf $A; mkdir -p $A target/classes target/test-classes
S=(); P=()
[ -d src/main/res ] && S+=(-S src/main/res)
for f in $(tr : '\n' <<<"$2"); do
  d=$A/$(basename "$f" .aar); unzip -qo "$f" -d $d
  case :$1: in *:$f:*) o=target/classes;; *) o=target/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
  [ -s $d/R.txt ] && P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -E 's/<id ([^>]*)\/>/<item type="id" \1\/>/g; s/<attr name="android:lStar"\/>//g; s/ android:lStar="[^"]*"//g' {} +
  S+=(-S $d/res)
done
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 26 --target-sdk-version 34 -0 ttf -0 otf \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J target/generated-sources/r -F $A/app.ap_
