#!/bin/bash
# Builds the reader's stand-in into target/stubs, and the dlls.zip that the applet's `url` downloads.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
cd target/stubs
gcc -shared -fPIC -o libDLLHamster_RW.so ../../stubs/DLLHamster_RW.c
: > UCBioBSP.dll
: > DLLHamster_RW.dll
rm -f dlls.zip
jar cfM dlls.zip libDLLHamster_RW.so UCBioBSP.dll DLLHamster_RW.dll
