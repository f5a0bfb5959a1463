/*
 * Plain serializable holder for one comment entry: a title, text, optional video with its
 * thumbnail, an image thumbnail, a list of image references, and a type string meant to hold one
 * of the TYPE_ constants. No field is checked or parsed here.
 */
package com.evrator.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Comment implements Serializable {

    /**
     * These are values for the type field; setType accepts any string, so nothing enforces that
     * one of them is used.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_IMAGE = "image";

    private static final long serialVersionUID = -1692310403959237611L;
    private String Titulo, Texto, ThumbVideo, Video, ThumbImagem;
    /**
     * Starts as an empty list, so getImagem returns non-null unless setImagem was given null; the
     * same list object is handed out, not a copy.
     */
    private List<String> Imagem = new ArrayList<String>();
    private String type;

    public String getTitulo() {
        return Titulo;
    }

    public void setTitulo(String titulo) {
        Titulo = titulo;
    }

    public String getTexto() {
        return Texto;
    }

    public void setTexto(String texto) {
        Texto = texto;
    }

    public String getThumbVideo() {
        return ThumbVideo;
    }

    public void setThumbVideo(String thumbVideo) {
        ThumbVideo = thumbVideo;
    }

    public String getVideo() {
        return Video;
    }

    public void setVideo(String video) {
        Video = video;
    }

    public String getThumbImagem() {
        return ThumbImagem;
    }

    public void setThumbImagem(String thumbImagem) {
        ThumbImagem = thumbImagem;
    }

    public List<String> getImagem() {
        return Imagem;
    }

    public void setImagem(List<String> imagem) {
        Imagem = imagem;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
