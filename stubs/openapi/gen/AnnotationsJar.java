/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve: writes the jar of its six annotation types that nest one another
 * (@OpenApiExampleProperty holds @OpenApiExampleProperty values in objects()). javac rejects such
 * an annotation cycle in source ("type of element ... is cyclic") but reads it from class files,
 * so these six are written as class files here; the other annotations are plain sources under
 * stubs/openapi/java.
 *
 * Run from the project root after a change, then commit the output:
 *     java stubs/openapi/gen/AnnotationsJar.java
 * Output: stubs/openapi/repo/com/lanvivio/stubs/javalin-openapi-annotations/VERSION/ (jar, pom,
 * .sha1 files; a file repository the pom declares). Bump VERSION on every change, since Maven
 * caches the artifact in ~/.m2.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationElement;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.ClassFile;
import java.lang.classfile.attribute.AnnotationDefaultAttribute;
import java.lang.classfile.attribute.RuntimeVisibleAnnotationsAttribute;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.reflect.AccessFlag;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class AnnotationsJar {

    static final String GROUP = "com.lanvivio.stubs";
    static final String ARTIFACT = "javalin-openapi-annotations";
    static final String VERSION = "1";

    static final String PKG = "io.javalin.openapi.";
    static final ClassDesc STRING = ConstantDescs.CD_String;
    static final ClassDesc BOOLEAN = ConstantDescs.CD_boolean;
    static final ClassDesc CLASS = ConstantDescs.CD_Class;

    record Element(String name, ClassDesc type, AnnotationValue defaultValue) {}

    record Type(String name, List<String> targets, List<Element> elements) {}

    static ClassDesc t(String simpleName) {
        return ClassDesc.of(PKG + simpleName);
    }

    static Element string(String name) {
        return new Element(name, STRING, AnnotationValue.ofString(""));
    }

    static Element array(String name, ClassDesc elementType) {
        return new Element(name, elementType.arrayType(), AnnotationValue.ofArray());
    }

    static final List<String> PROPERTY_TARGETS = List.of("TYPE", "FIELD", "METHOD", "PARAMETER", "RECORD_COMPONENT");

    static final List<Type> TYPES = List.of(
            // Documents one HTTP operation; it registers no route.
            new Type("OpenApi", List.of("METHOD"), List.of(
                    string("path"),
                    array("methods", t("HttpMethod")),
                    string("summary"),
                    string("description"),
                    string("operationId"),
                    array("tags", STRING),
                    new Element("requestBody", t("OpenApiRequestBody"),
                            AnnotationValue.ofAnnotation(Annotation.of(t("OpenApiRequestBody")))),
                    array("pathParams", t("OpenApiParam")),
                    array("queryParams", t("OpenApiParam")),
                    array("headers", t("OpenApiParam")),
                    array("responses", t("OpenApiResponse")),
                    array("security", t("OpenApiSecurity")))),
            // Request body of an operation; no content means no body.
            new Type("OpenApiRequestBody", List.of(), List.of(
                    array("content", t("OpenApiContent")),
                    string("description"),
                    new Element("required", BOOLEAN, AnnotationValue.ofBoolean(false)))),
            // One response of an operation.
            new Type("OpenApiResponse", List.of(), List.of(
                    string("status"),
                    string("description"),
                    array("content", t("OpenApiContent")),
                    array("headers", t("OpenApiParam")))),
            // A body of one media type; its schema is the class in from().
            new Type("OpenApiContent", List.of(), List.of(
                    new Element("from", CLASS, AnnotationValue.ofClass(ConstantDescs.CD_Object)),
                    string("mimeType"),
                    array("exampleObjects", t("OpenApiExampleProperty")),
                    array("properties", t("OpenApiContentProperty")))),
            // Example value of a schema or property.
            new Type("OpenApiExample", PROPERTY_TARGETS, List.of(
                    string("value"),
                    array("objects", t("OpenApiExampleProperty")))),
            // One named (or, inside an array, unnamed) example value.
            new Type("OpenApiExampleProperty", List.of(), List.of(
                    string("name"),
                    string("value"),
                    array("objects", t("OpenApiExampleProperty")))));

    static byte[] classFile(Type type) {
        ClassDesc elementType = ClassDesc.of("java.lang.annotation.ElementType");
        AnnotationValue[] targets = type.targets().stream()
                .map(target -> AnnotationValue.ofEnum(elementType, target))
                .toArray(AnnotationValue[]::new);
        return ClassFile.of().build(t(type.name()), cb -> {
            cb.withFlags(AccessFlag.PUBLIC, AccessFlag.INTERFACE, AccessFlag.ABSTRACT, AccessFlag.ANNOTATION);
            cb.withSuperclass(ConstantDescs.CD_Object);
            cb.withInterfaceSymbols(ClassDesc.of("java.lang.annotation.Annotation"));
            for (Element element : type.elements()) {
                cb.withMethod(element.name(), MethodTypeDesc.of(element.type()),
                        ClassFile.ACC_PUBLIC | ClassFile.ACC_ABSTRACT,
                        mb -> mb.with(AnnotationDefaultAttribute.of(element.defaultValue())));
            }
            cb.with(RuntimeVisibleAnnotationsAttribute.of(
                    Annotation.of(ClassDesc.of("java.lang.annotation.Retention"),
                            AnnotationElement.of("value", AnnotationValue.ofEnum(
                                    ClassDesc.of("java.lang.annotation.RetentionPolicy"), "RUNTIME"))),
                    Annotation.of(ClassDesc.of("java.lang.annotation.Target"),
                            AnnotationElement.of("value", AnnotationValue.ofArray(targets)))));
        });
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("stubs/openapi/repo", GROUP.replace('.', '/'), ARTIFACT, VERSION);
        Files.createDirectories(dir);

        var bytes = new ByteArrayOutputStream();
        var manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE,
                "Stand-in for the javalin-openapi annotations (stubs/openapi/gen/AnnotationsJar.java)");
        try (var jar = new JarOutputStream(bytes)) {
            put(jar, "META-INF/MANIFEST.MF", manifestBytes(manifest));
            for (Type type : TYPES) {
                put(jar, PKG.replace('.', '/') + type.name() + ".class", classFile(type));
            }
        }
        String base = ARTIFACT + "-" + VERSION;
        write(dir.resolve(base + ".jar"), bytes.toByteArray());
        String pom = """
                <?xml version="1.0" encoding="UTF-8"?>
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>%s</groupId>
                  <artifactId>%s</artifactId>
                  <version>%s</version>
                  <description>Stand-in for the javalin-openapi annotations; see stubs/openapi/gen/AnnotationsJar.java</description>
                </project>
                """.formatted(GROUP, ARTIFACT, VERSION);
        write(dir.resolve(base + ".pom"), pom.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] manifestBytes(Manifest manifest) throws IOException {
        var out = new ByteArrayOutputStream();
        manifest.write(out);
        return out.toByteArray();
    }

    static void put(JarOutputStream jar, String name, byte[] content) throws IOException {
        var entry = new JarEntry(name);
        entry.setTime(0L);
        jar.putNextEntry(entry);
        jar.write(content);
        jar.closeEntry();
    }

    static void write(Path file, byte[] content) throws Exception {
        Files.write(file, content);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(content);
        Files.writeString(file.resolveSibling(file.getFileName() + ".sha1"), HexFormat.of().formatHex(sha1));
    }
}
