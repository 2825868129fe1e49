/*
 * Static Swing helpers that centre a window on the screen and show a warning or error message box.
 * The error box has no parent component, so it is shown over no particular window.
 */
package com.github.garvaro.util;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Window helpers of the signer.
 */
public final class JFrameUtils
{
    private JFrameUtils()
    {
    }

    public static void setCenterLocation(Window window)
    {
        window.setLocationRelativeTo(null);
    }

    public static void showAlerta(String title, String message, Component parent)
    {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showErro(String title, String message)
    {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
