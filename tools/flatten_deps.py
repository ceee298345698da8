#!/usr/bin/env python3
"""Flatten the dependency closure of Android (AAR) libraries for a Maven-only build.

Maven cannot resolve androidx libraries transitively: their POMs often name AAR
dependencies without <type>aar</type>, pin exact ranges like [1.7.0,1.7.0], and
Kotlin-multiplatform roots (androidx.compose.ui:ui) point to their Android parts
(ui-android) only in Gradle module metadata (.module files).  This script reads
the .module files (POMs where there is none), picks the Android/JVM runtime
variant, resolves conflicts as Gradle does (highest version wins), and writes
the closure as flat <dependency> lists (each with exclusions *:*) into the
android-libs and android-test-libs POMs.  Files come from Maven Central through
Maven itself (mvn dependency:resolve on a scratch POM), into ~/.m2.

Usage: python3 tools/flatten_deps.py deps.txt   (run from the project root)
Run it again after changing a version in deps.txt; commit the generated POMs.
"""
import json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))

def vkey(v):
    parts = re.findall(r"\d+|[A-Za-z]+", v)
    special = {"dev": -3, "rc": -1, "snapshot": 0, "final": 1, "ga": 2, "release": 3, "sp": 4}
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:
            out.append((0, special.get(p.lower(), -2), p.lower()))
    out.append((1, 0, ""))  # end marker: extra numeric part > end > extra qualifier
    return out

def vmax(a, b):
    return a if vkey(a) >= vkey(b) else b

def path(g, a, v, ext, cls=None):
    return os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}{'-' + cls if cls else ''}.{ext}")

def fetch(items):
    """items: set of (g, a, v, ext). Downloads the missing ones with one Maven run."""
    missing = sorted(i for i in items if not os.path.exists(path(*i)))
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{e}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, e in missing)
    pom = ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
           '<groupId>x</groupId><artifactId>fetch</artifactId><version>1</version>'
           f"<dependencies>{deps}</dependencies></project>")
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(pom)
        r = subprocess.run(["mvn", "-q", "-B", "dependency:resolve"], cwd=d,
                           capture_output=True, text=True)
        if r.returncode != 0:
            print(r.stdout[-3000:], r.stderr[-2000:], file=sys.stderr)
            sys.exit("mvn could not fetch: %s" % missing)

def prefetch(gavs):
    """Fetch the POMs, then the .module files, of many modules with two Maven runs."""
    fetch({(g, a, v, "pom") for g, a, v in gavs})
    fetch({(g, a, v, "module") for g, a, v in gavs
           if "published-with-gradle-metadata" in open(path(g, a, v, "pom"), encoding="utf-8").read()})

def clean_range(v):
    m = re.match(r"^[\[\(]([^,\]\)]*)", v or "")
    return m.group(1) if m else v

NS = "{http://maven.apache.org/POM/4.0.0}"

class Node:
    """One module at one version, after variant selection."""
    def __init__(self, g, a, v):
        self.g, self.a, self.v = g, a, v
        self.file = None        # (ext, classifier) of the artifact, None if no file (pom-only)
        self.deps = []          # (g, a, version, excludes:set)
        self.constraints = []   # (g, a, version)
        self.redirect = None    # (g, a, v) when the variant is 'available-at' elsewhere
        self.maven_native = False

LOADED = {}

def load(g, a, v, cache=LOADED):
    key = (g, a, v)
    if key in cache:
        return cache[key]
    fetch({(g, a, v, "pom")})
    pomfile = path(g, a, v, "pom")
    pomtext = open(pomfile, encoding="utf-8").read()
    n = Node(g, a, v)
    if "published-with-gradle-metadata" in pomtext:
        fetch({(g, a, v, "module")})
        md = json.load(open(path(g, a, v, "module"), encoding="utf-8"))
        pick_variant(n, md)
    else:
        root = ET.fromstring(pomtext)
        packaging = (root.findtext(NS + "packaging") or "jar").strip()
        if packaging == "aar":
            n.file = ("aar", None)
            for d in root.findall(f"{NS}dependencies/{NS}dependency"):
                scope = (d.findtext(NS + "scope") or "compile").strip()
                if scope not in ("compile", "runtime") or (d.findtext(NS + "optional") or "").strip() == "true":
                    continue
                n.deps.append((d.findtext(NS + "groupId").strip(), d.findtext(NS + "artifactId").strip(),
                               clean_range(d.findtext(NS + "version").strip()), frozenset()))
        else:
            # plain Maven artifact (jar, no Gradle metadata): let Maven resolve its own closure
            n.maven_native = True
            n.file = (packaging if packaging != "bundle" else "jar", None)
    cache[key] = n
    return n

PREFER_JVM = set()  # modules whose plain-JVM variant is taken instead of the Android one

def score(attrs, prefer_jvm=False):
    if attrs.get("org.gradle.category", "library") != "library":
        return None
    usage = attrs.get("org.gradle.usage", "")
    if usage not in ("java-runtime", "java-api"):
        return None
    if attrs.get("com.android.build.api.attributes.BuildTypeAttr", "release") != "release":
        return None
    if "org.gradle.docstype" in attrs:
        return None
    s = 10 if usage == "java-runtime" else 0
    plat = attrs.get("org.jetbrains.kotlin.platform.type")
    env = attrs.get("org.gradle.jvm.environment")
    android, jvm = (50, 100) if prefer_jvm else (100, 50)
    if plat == "androidJvm" or env == "android":
        s += android
    elif plat == "jvm" or env == "standard-jvm":
        s += jvm
    elif plat is not None:
        return None
    return s

def pick_variant(n, md):
    best = None
    for var in md.get("variants", []):
        s = score(var.get("attributes", {}), (n.g, n.a) in PREFER_JVM)
        if s is not None and (best is None or s > best[0]):
            best = (s, var)
    if best is None:  # e.g. kotlin-stdlib-common 2.x: metadata only, nothing for the JVM
        print(f"note: no JVM/Android variant in {n.g}:{n.a}:{n.v}, skipped", file=sys.stderr)
        return
    var = best[1]
    if "available-at" in var:
        at = var["available-at"]
        n.redirect = (at["group"], at["module"], at["version"])
        return
    files = var.get("files", [])
    if files:
        name = files[0]["url"]
        base = f"{n.a}-{n.v}"
        stem, ext = name.rsplit(".", 1)
        cls = stem[len(base) + 1:] if stem.startswith(base + "-") else None
        n.file = (ext, cls or None)
    versionless = []
    for d in var.get("dependencies", []):
        ver = d.get("version", {})
        v = ver.get("strictly") or ver.get("requires") or ver.get("prefers")
        if d.get("attributes", {}).get("org.gradle.category") in ("platform", "enforced-platform"):
            if v:
                n.constraints += bom_constraints(d["group"], d["module"], clean_range(v))
            continue
        ex = frozenset((e.get("group", "*"), e.get("module", "*")) for e in d.get("excludes", []))
        if v:
            n.deps.append((d["group"], d["module"], clean_range(v), ex))
        else:
            versionless.append((d["group"], d["module"], ex))
    for c in var.get("dependencyConstraints", []):
        ver = c.get("version", {})
        v = ver.get("strictly") or ver.get("requires") or ver.get("prefers")
        if v:
            n.constraints.append((c["group"], c["module"], clean_range(v)))
    # a dependency without a version takes it from a platform (BOM) of the same module
    known = {(g, a): v for g, a, v in n.constraints}
    for g, a, ex in versionless:
        if (g, a) not in known and g == "org.jetbrains.kotlin":
            continue  # kotlin-stdlib is pinned in deps.txt
        if (g, a) not in known:
            sys.exit(f"{n.g}:{n.a}:{n.v}: no version for {g}:{a}")
        n.deps.append((g, a, known[(g, a)], ex))

def bom_constraints(g, a, v, cache={}):
    """The <dependencyManagement> of a BOM, as version constraints (imports followed)."""
    if (g, a, v) in cache:
        return cache[(g, a, v)]
    fetch({(g, a, v, "pom")})
    root = ET.fromstring(open(path(g, a, v, "pom"), encoding="utf-8").read())
    props = {"project.version": v, "project.groupId": g}
    for p in root.findall(f"{NS}properties/*"):
        props[p.tag.replace(NS, "")] = (p.text or "").strip()
    sub = lambda t: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), (t or "").strip())
    out = []
    for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        dg, da, dv = sub(d.findtext(NS + "groupId")), sub(d.findtext(NS + "artifactId")), sub(d.findtext(NS + "version"))
        if "${" in dv:
            continue
        if (d.findtext(NS + "scope") or "").strip() == "import":
            out += bom_constraints(dg, da, clean_range(dv))
        else:
            out.append((dg, da, clean_range(dv)))
    cache[(g, a, v)] = out
    return out

def excluded(g, a, ex):
    return any((eg in ("*", g)) and (ea in ("*", a)) for eg, ea in ex)

def resolve(roots, pins, platforms=()):
    """Gradle-like: highest requested version wins, pins win over everything."""
    want = {}
    global_constraints = [c for g, a, v in platforms for c in bom_constraints(g, a, v)]
    def bump(k, v):
        nv = pins[k] if k in pins else (vmax(want[k], v) if k in want else v)
        if want.get(k) != nv:
            want[k] = nv
            return True
        return False
    for g, a, v in roots:
        bump((g, a), v)
    while True:
        changed = False
        seen, constraints = set(), []
        stack = [(g, a, frozenset()) for g, a, _ in roots]
        while stack:
            g, a, ex = stack[-1]
            if (g, a, want[(g, a)]) not in LOADED:  # fetch what the whole stack needs in one go
                prefetch([(g2, a2, want[(g2, a2)]) for g2, a2, _ in stack if (g2, a2, want[(g2, a2)]) not in LOADED])
            stack.pop()
            if (g, a) in seen:
                continue
            seen.add((g, a))
            n = load(g, a, want[(g, a)])
            edges = [n.redirect + (frozenset(),)] if n.redirect else n.deps
            for dg, da, dv, dex in edges:
                if excluded(dg, da, ex):
                    continue
                changed |= bump((dg, da), dv)
                stack.append((dg, da, ex | dex))
            constraints += n.constraints
        for g, a, v in constraints + global_constraints:
            if (g, a) in seen:
                changed |= bump((g, a), v)
        if not changed:
            return {k: want[k] for k in seen}

def reach(roots, want):
    seen, stack = set(), [(g, a) for g, a, _ in roots]
    while stack:
        g, a = stack.pop()
        if (g, a) in seen:
            continue
        seen.add((g, a))
        n = load(g, a, want[(g, a)])
        if n.redirect:
            stack.append(n.redirect[:2])
        for dg, da, _, _ in n.deps:
            if (dg, da) in want:
                stack.append((dg, da))
    return seen

def dep_xml(g, a, v, ext, cls, native):
    t = "" if ext == "jar" else f"<type>{ext}</type>"
    c = f"<classifier>{cls}</classifier>" if cls else ""
    x = "" if native else ("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                           "</exclusion></exclusions>")
    return f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{c}{x}</dependency>\n"

def main():
    spec = sys.argv[1] if len(sys.argv) > 1 else "deps.txt"
    roots = {"main": [], "test": [], "platform": []}
    pins = {}
    for line in open(spec):
        line = line.split("#")[0].strip()
        if not line:
            continue
        kind, coord = line.split()
        g, a, v = (coord + ":").split(":")[:3]
        if kind == "pin":
            pins[(g, a)] = v
        elif kind == "jvm":
            PREFER_JVM.add((g, a))
        else:
            roots[kind].append((g, a, v))
    want = resolve(roots["main"] + roots["test"], pins, roots["platform"])
    main_set = reach(roots["main"], want)
    test_set = reach(roots["main"] + roots["test"], want) - main_set
    for module, keys in (("android-libs", main_set), ("android-test-libs", test_set)):
        lines, naar, njar = [], 0, 0
        for g, a in sorted(keys):
            n = load(g, a, want[(g, a)])
            if n.redirect or n.file is None:
                continue
            ext, cls = n.file
            naar += ext == "aar"
            njar += ext != "aar"
            lines.append(dep_xml(g, a, n.v, ext, cls, n.maven_native))
        tpl = open(os.path.join("tools", "android-libs.pom.template.xml")).read()
        out = tpl.replace("@ARTIFACT_ID@", module).replace("    <!-- GENERATED-DEPENDENCIES -->\n", "".join(lines))
        open(os.path.join(module, "pom.xml"), "w").write(out)
        print(f"{module}/pom.xml: {naar} aar, {njar} jar")

if __name__ == "__main__":
    main()
