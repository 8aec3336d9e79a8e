#!/usr/bin/env python3
"""Rewrites pom.xml's second compiler exclude group ("not compiling yet"): compiles every source but the
older-version duplicates with plain javac, drops each file with an error, and repeats until the rest compiles.
Run after `mvn -B generate-sources` (it needs target/classes and the generated R)."""
import os, re, subprocess, sys, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
pom = open("pom.xml").read()
head, rest = pom.split("<!-- not compiling yet: shrink as the missing classes come in -->\n", 1)
group_end = rest.index("          </excludes>")
duplicates = re.findall(r"<exclude>(.*?)</exclude>", head)
with tempfile.TemporaryDirectory() as tmp:
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.includeScope=compile",
                    "-Dmdep.outputFile=" + tmp + "/cp"], check=True, stdout=subprocess.DEVNULL)
    cp = open(tmp + "/cp").read().strip() + ":target/classes"
    roots = ["src/main/java", "stubs", "target/generated-sources/r"]
    sources = sorted(os.path.join(d, f) for r in roots for d, _, fs in os.walk(r) for f in fs if f.endswith(".java"))
    excluded = {"src/main/java/" + d for d in duplicates}
    while True:
        todo = [s for s in sources if s not in excluded]
        open(tmp + "/sources", "w").write("\n".join(todo))
        out = subprocess.run(["javac", "--release", "8", "-proc:none", "-nowarn", "-Xmaxerrs", "100000",
                              "-encoding", "UTF-8", "-implicit:none", "-cp", cp, "-d", tmp + "/out", "@" + tmp + "/sources"],
                             capture_output=True, text=True).stderr
        bad = set(re.findall(r"^(\S+\.java):\d+: error:", out, re.M))
        if not bad:
            break
        excluded |= bad
failing = sorted(re.sub(r"^(src/main/java|stubs)/", "", s) for s in excluded
                 if s[len("src/main/java/"):] not in duplicates)
lines = "".join("            <exclude>%s</exclude>\n" % f for f in failing)
open("pom.xml", "w").write(head + "<!-- not compiling yet: shrink as the missing classes come in -->\n" + lines + rest[group_end:])
print("compiled %d files, %d not compiling yet" % (len(todo), len(failing)))
