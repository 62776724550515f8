#!/bin/bash
# Lays the sources that the build compiles into <builddir>/src-build: src/main/java and the
# stand-ins of stubs/java, less each file named in the left-out list (first field of a line;
# '#' lines and blank lines are skipped).
# usage: stage-sources.sh <basedir> <builddir> <left-out list>
set -euo pipefail
BASE=$1; OUT=$2/src-build; LIST=$3
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
if [ -d "$BASE/stubs/java" ]; then cp -r "$BASE/stubs/java/." "$OUT/"; fi
n=0
if [ -f "$LIST" ]; then
  while read -r path _; do
    case "$path" in ""|"#"*) continue ;; esac
    rel=${path#src/main/java/}; rel=${rel#stubs/java/}
    if [ -e "$OUT/$rel" ]; then rm -f "$OUT/$rel"; n=$((n+1)); fi
  done < "$LIST"
fi
echo "stage-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files, $n left out"
