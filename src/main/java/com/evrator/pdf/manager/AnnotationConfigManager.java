/*
 * Holds the current annotation tool, color, page index and document name as process-wide state
 * behind a lazily created singleton, and converts colors between ColorType and ARGB ints. Callers
 * read and set the shared fields through getInstance(). reset() drops the instance, so the next
 * getInstance() starts again from NONE, NONE, page 0 and a null document name.
 */
package com.evrator.pdf.manager;

public class AnnotationConfigManager {

    private static AnnotationConfigManager instance = null;

    /**
     * Starts at 0 on each new instance.
     */
    private int pageIndex;

    public enum StateType {
        NONE,
        HIGHTLIGHT,
        UNDERLINE,
        STRIKEOUT,
        NOTE,
        SOUND,
        DOUBT,
        CROWD,
        CROWDMED
    }

    public enum ColorType {
        NONE,
        YELLOW,
        RED,
        GREEN,
        BLUE
    }

    private StateType stateType = StateType.NONE;
    private ColorType colorType = ColorType.NONE;
    private String documentName;

    /**
     * Protected, so outside the package and its subclasses the only way to get an instance is
     * getInstance.
     */
    protected AnnotationConfigManager() {

    }

    public static AnnotationConfigManager getInstance() {
        if(instance == null) {
            instance = new AnnotationConfigManager();
        }
        return instance;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public StateType getStateType() {
        return stateType;
    }

    public void setStateType(StateType stateType) {
        this.stateType = stateType;
    }

    public ColorType getColorType() {
        return colorType;
    }

    public void setColorType(ColorType colorType) {
        this.colorType = colorType;
    }

    /**
     * Maps the stored colorType to an opaque ARGB constant (for example YELLOW gives 0xFFFFFF00)
     * and NONE to 0, fully transparent; the table matches getColorType(ColorType).
     */
    public int getCurrentColor() {

        int result;

        switch (colorType) {
            case YELLOW:
                result = 0xFFFFFF00;
                break;
            case RED:
                result = 0xFFFF0000;
                break;
            case GREEN:
                result = 0xFF00FF00;
                break;
            case BLUE:
                result = 0xFF00FFFF;
                break;
            case NONE:
                result = 0x00000000;
                break;
            default:
                result = 0xFF0000C0;

        }

        return result;
    }

    /**
     * Returns a Portuguese display label; NONE and CROWDMED have no case and give null, and a null
     * type throws NullPointerException from the enum switch.
     */
    public String getStateTypeName(StateType type) {
        String result = null;
        switch (type) {
            case HIGHTLIGHT:
                result = "Marcador";
                break;
            case NOTE:
                result = "Anotação";
                break;
            case UNDERLINE:
                result = "Sublinhado";
                break;
            case STRIKEOUT:
                result = "Riscado";
                break;
            case SOUND:
                result = "Áudio";
                break;
            case CROWD:
                result = "Crowdsource";
                break;
            case DOUBT:
                result = "Dúvida";
                break;
        }

        return result;
    }

    /**
     * Inverse of getColorType(ColorType): only the four exact opaque values match, so any other
     * int maps to NONE. Example: translucent yellow 0x80FFFF00 differs in alpha from 0xFFFFFF00
     * and gives NONE.
     */
    public ColorType getColorType(int color) {
        ColorType result;
        switch (color) {

            case 0xFFFFFF00:
                result = ColorType.YELLOW;
                break;
            case 0xFFFF0000:
                result = ColorType.RED;
                break;
            case 0xFF00FF00:
                result = ColorType.GREEN;
                break;
            case 0xFF00FFFF:
                result = ColorType.BLUE;
                break;
            default:
                result = ColorType.NONE;
        }
        return result;
    }

    /**
     * Same mapping as getCurrentColor but for the given type instead of the stored one; a null
     * argument throws NullPointerException.
     */
    public int getColorType(ColorType colorType) {

        int result;

        switch (colorType) {
            case YELLOW:
                result = 0xFFFFFF00;
                break;
            case RED:
                result = 0xFFFF0000;
                break;
            case GREEN:
                result = 0xFF00FF00;
                break;
            case BLUE:
                result = 0xFF00FFFF;
                break;
            case NONE:
                result = 0x00000000;
                break;
            default:
                result = 0xFF0000C0;

        }

        return result;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * Only clears the static reference; instances already held by callers keep their old state.
     */
    public static void reset() {
        instance = null;
    }
}
