#!/usr/bin/env bash
# Run by Maven before compiling: fetches the androidx closure listed in android-deps.txt (Maven puts
# no AAR on a class path), unzips its classes into target/classes and makes R with Debian's aapt.
set -euo pipefail
T=target/android
mkdir -p $T/aar target/classes
if ! cmp -s tools/android-deps.txt $T/unpacked; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < tools/android-deps.txt
    echo '</dependencies></project>'; } > $T/pom.xml
  mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=libs
  # unzip exits 11 on the empty jars of KMP stub artifacts: that is success here.
  un() { unzip -qo "$@" -x module-info.class 'META-INF/versions/*' 2>/dev/null || [ $? = 11 ]; }
  for f in $T/libs/*.jar; do un "$f" -d target/classes; done
  for f in $T/libs/*.aar; do
    d=$T/aar/$(basename "$f" .aar); un "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && un "$j" -d target/classes; done
  done
  cp tools/android-deps.txt $T/unpacked
fi
# aapt 10 knows framework API 29: newer attributes and system colours in the libraries' resources
# are dropped or replaced by literals in copies of them.
rm -rf $T/res; S=(); P=()
for d in $T/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  P+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
  [ -d "$d/res" ] && { cp -r "$d/res" $T/res-$(basename "$d") 2>/dev/null || true; }
done
mkdir -p $T/res
for d in $T/res-*; do mv "$d" $T/res/${d#$T/res-}; S+=(-S $T/res/${d#$T/res-}); done
find $T/res -name '*.xml' -print0 | xargs -0 sed -i \
  -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' \
  -e '/"android:\(lStar\|clipToOutline\)"/d' -e 's#android:\(lStar\|clipToOutline\)="[^"]*"##g' \
  -e 's#@android:color/system_[a-z0-9_]*#\#ff808080#g' \
  -e 's#@android:dimen/system_app_widget_background_radius#16dp#g'
G=target/generated-sources/r; mkdir -p $G
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $G -F $T/resources.ap_
# Put back the styleable indexes of the dropped attributes that the libraries' R.txt lists.
for d in $T/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); f=$G/${p//.//}/R.java
  { grep '^int styleable' "$d/R.txt" || true; } | while read -r _ _ n v; do
    grep -q " $n = " "$f" || sed -i "/class styleable {/a public static final int $n = $v;" "$f"
  done
done
mkdir -p target/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.dalsavel.mayachok\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > target/classes/com/android/tools/test_config.properties
