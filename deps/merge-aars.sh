#!/usr/bin/env bash
# Unpacks each copied AAR under target/aar/<name>/ and merges its classes.jar and libs/*.jar into
# target/classes (androidx.test:monitor into target/testlibs).
set -e
cd "$1"
rm -rf aar; mkdir -p aar classes testlibs
for f in aars/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "aar/$n"; unzip -qo "$f" -d "aar/$n"
  out=classes; case $n in androidx.test.monitor-*) out=testlibs;; esac
  for j in "aar/$n/classes.jar" "aar/$n"/libs/*.jar; do
    if [ -s "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' || [ $? -le 1 ]; fi
  done
done
exit 0
