/*
 * An iText paragraph preset with left alignment, 5 points of spacing after, 20 points of
 * indentation on each side, and the given font and text.
 */
package org.soltador.sender;

import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;

public class MyParagraph extends Paragraph {
    public MyParagraph(String string, Font cellFont) {
        setAlignment(Element.ALIGN_LEFT);
        setSpacingAfter(5.0f);
        setIndentationLeft(20.0f);
        setIndentationRight(20.0f);
        // The font is set before add, because the chunk that add creates takes the paragraph's
        // current font.
        setFont(cellFont);
        add(string);
    }
}
