package com.lanberix.gallery.model;

/**
 * Layer of a text entity: the text and the font it is drawn with. Text is drawn at its full font
 * size, so it starts unscaled and may grow only up to MAX_SCALE / INITIAL_SCALE of that.
 */
public class TextLayer extends Layer {

    private String text;
    private Font font;

    public TextLayer() {
    }

    @Override
    protected void reset() {
        super.reset();
        this.text = "";
        this.font = new Font();
    }

    @Override
    protected float getMaxScale() {
        return MAX_SCALE / INITIAL_SCALE;
    }

    @Override
    public float initialScale() {
        return 1.0F;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
