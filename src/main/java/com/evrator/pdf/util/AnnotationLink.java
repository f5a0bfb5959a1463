/*
 * Parses link text of the form "#name=value" into a lowercase name, a value and a LinkType, and
 * separately tests whether a raw link string carries a given type's marker. The constructor does
 * all the parsing once; the getters and setters only expose or overwrite its results, and isTypeOf
 * works on the raw string without building an instance.
 */
package com.evrator.pdf.util;

public class AnnotationLink {

    /**
     * Stays NONE when the text lacks a name and value, or when the name matches none of the known
     * names.
     */
    private LinkType type = LinkType.NONE;
    /**
     * Text between the first and second '='; null when parsing fails.
     */
    private String value;
    /**
     * Stored lowercased, and set even when the name is unknown and type stays NONE.
     */
    private String name;

    /**
     * Parses a link such as "#page=2": the text after '#' is the link name, the text after '=' its value.
     *
     * @param url link text of the annotation
     */
    public AnnotationLink(String url) {
        // String.split drops trailing empty strings, so "#page=" yields one element and nothing is
        // set; "#page=2=3" keeps only "2" as the value.
        String[] components = url.split("=");
        if (components.length > 1) {
            // "#page" splits into ["", "page"] and "doc#page" into ["doc", "page"], so index 1 is
            // the name; with "a#b#page" index 1 is "b".
            String[] nameComponents = components[0].split("#");
            if (nameComponents.length > 1) {
                this.value = components[1];
                this.name = nameComponents[1].toLowerCase();
                // Because the name was lowercased, "#Page=2" also becomes PAGE.
                if ("page".equals(name)) {
                    this.type = LinkType.PAGE;
                } else if ("indexcom".equals(name)) {
                    this.type = LinkType.INDEXCOM;
                } else if ("pagecom".equals(name)) {
                    this.type = LinkType.PAGECOM;
                } else if ("galeria".equals(name)) {
                    this.type = LinkType.GALLERY;
                } else if ("indexques".equals(name)) {
                    this.type = LinkType.INDEXQUES;
                } else if ("pageques".equals(name)) {
                    this.type = LinkType.PAGEQUES;
                } else if ("scrolldown".equals(name)) {
                    this.type = LinkType.SCROLLDOWN;
                } else if ("rotate".equals(name)) {
                    this.type = LinkType.ROTATE;
                } else if ("videomiolo".equals(name)) {
                    this.type = LinkType.MAINVIDEO;
                } else if ("videointro".equals(name)) {
                    this.type = LinkType.INTROVIDEO;
                } else if ("aval".equals(name)) {
                    this.type = LinkType.AVALIACAO;
                } else if ("videoquestao".equals(name)) {
                    this.type = LinkType.QUESTIONVIDEO;
                } else if ("text".equals(name)) {
                    this.type = LinkType.TEXT;
                } else if ("gab".equals(name)) {
                    this.type = LinkType.ANSWER;
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LinkType getType() {
        return type;
    }

    public void setType(LinkType type) {
        this.type = type;
    }

    /**
     * Case-sensitive substring test, unlike the lowercasing constructor: "#PAGE=2" is PAGE for the
     * constructor but false here. Each marker ends in '=', so "#pagecom=1" does not match PAGE.
     * NONE has no case and gives false.
     */
    public static boolean isTypeOf(String url, LinkType type) {
        boolean contains = false;
        switch (type) {
            case PAGE:
                contains = url.contains("#page=");
                break;
            case PAGECOM:
                contains = url.contains("#pagecom=");
                break;
            case PAGEQUES:
                contains = url.contains("#pageques=");
                break;
            case GALLERY:
                contains = url.contains("#galeria=");
                break;
            case INDEXCOM:
                contains = url.contains("#indexcom=");
                break;
            case INDEXQUES:
                contains = url.contains("#indexques=");
                break;
            case MAINVIDEO:
                contains = url.contains("#videomiolo=");
                break;
            case INTROVIDEO:
                contains = url.contains("#videointro=");
                break;
            case AVALIACAO:
                contains = url.contains("#aval=");
                break;
            case QUESTIONVIDEO:
                contains = url.contains("#videoquestao=");
                break;

            case ROTATE:
                contains = url.contains("#rotate=");
                break;

            case ANSWER:
                contains = url.contains("#gab=");
                break;

            case TEXT:
                contains = url.contains("#text=");
                break;

            case SCROLLDOWN:
                contains = url.contains("#scrolldown=");
                break;
        }

        return contains;
    }

    /**
     * Each constant except NONE has exactly one name in the constructor and one matching marker in
     * isTypeOf, so a new type needs both.
     */
    public enum LinkType {
        NONE,
        PAGE,
        INDEXCOM,
        PAGECOM,
        INDEXQUES,
        GALLERY,
        PAGEQUES,

        SCROLLDOWN,

        ROTATE,

        MAINVIDEO,
        QUESTIONVIDEO,

        TEXT,
        ANSWER,
        INTROVIDEO,

        AVALIACAO
    }
}
