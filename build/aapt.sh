#!/bin/bash
# Joins the AARs that Maven copied to target/aar: their classes go onto the class path
# (target/classes) and their resources are linked with the app's by Debian's aapt, which writes
# the libraries' R classes to target/r and the resource table to target/app.ap_.
# The app's own R stays src/main/java/com/selmerex/app/R.java (ids pinned by res/values/public.xml).
set -e
T=target
mkdir -p $T/classes $T/r
S=(); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../aar/$(basename "$d")/classes.jar")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 knows <item type="id"> only; Debian's framework-res.apk is API 29 and lacks later attributes.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rlE 'android:(lStar|fontVariationSettings|ttcIndex)' "$d/res" | xargs -r sed -i -E '/"?android:(lStar|fontVariationSettings|ttcIndex)"?/d'
    S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/app.ap_
rm -f $T/r/com/selmerex/app/R.java
# core reads ColorStateListItem_android_lStar, which the API 29 link leaves out.
for r in $(grep -rl 'ColorStateListItem_lStar' $T/r); do
  grep -q ColorStateListItem_android_lStar "$r" ||
    sed -i -E 's/^(\s*public static (final )?int) ColorStateListItem_lStar(\s*=\s*[^;]*;)/&\n\1 ColorStateListItem_android_lStar\3/' "$r"
done
