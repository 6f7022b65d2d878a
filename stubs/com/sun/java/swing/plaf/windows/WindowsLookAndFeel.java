// A stand-in for the Windows look and feel, which only the JDKs for Windows hold: on other systems
// the Windows branch of Websigner gets the Metal look and feel under this name.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
}
