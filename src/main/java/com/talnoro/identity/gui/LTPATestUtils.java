/*
 * Runs a blocking LTPA login test and reports the outcome in a modal dialog. showResultDialog
 * shows a wait cursor on the parent and asks LTPATokenUtils for a token and a problem. On a
 * warning or an error it appends SSL diagnostics for the endpoint's host and port. The finally
 * block puts the cursor back before the dialog opens, even if something throws.
 */
package com.talnoro.identity.gui;

import com.talnoro.ltpa.LTPAEndpointResource;
import com.talnoro.ltpa.LTPATokenUtils;
import com.talnoro.ltpa.LTPATokenWrapper;
import com.talnoro.problems.Problem;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.SSLUtils;
import com.talnoro.utils.PairValue;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JOptionPane;

public abstract class LTPATestUtils {

    public static boolean showResultDialog(LTPAEndpointResource endpoint, String username, String password, Component parent) {
        Cursor restore = parent.getCursor();
        String message = "";
        int messageType = JOptionPane.INFORMATION_MESSAGE;
        boolean retval = true;
        try {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (endpoint != null) {

                try {
                    PairValue<LTPATokenWrapper, Problem> result = LTPATokenUtils.getTokenAndProblem(endpoint, username, password);
                    // A null problem means success; otherwise the problem's report becomes the
                    // message. Only this path sets the return value to false.
                    retval = result.getSecond() == null;
                    if (!retval) {
                        message = result.getSecond().getReport();
                        messageType = JOptionPane.WARNING_MESSAGE;
                    } else {
                        message = GHMessages.LTPAPanel_testSuccess;
                    }
                } catch (Exception ex) {
                    message = ex.getLocalizedMessage();
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
            } else {
                message = GHMessages.LTPAPanel_noProvider;
                messageType = JOptionPane.ERROR_MESSAGE;
            }

            // Diagnostics run for both warning and error, but only when there is an endpoint to
            // read host, port and SSL settings from; the port is passed as text.
            if (messageType != JOptionPane.INFORMATION_MESSAGE && endpoint != null) {
                StringBuilder buffer = new StringBuilder();
                SSLUtils.carryOutDiagnostics(endpoint.getHost(), String.valueOf(endpoint.getPort()), endpoint.getSslSettings(), buffer);
                message += "\n" + buffer.toString();
            }
        } finally {
            parent.setCursor(restore);
        }

        JOptionPane.showMessageDialog(parent, message, GHMessages.LTPAPanel_testResult, messageType);
        return retval;
    }
}
