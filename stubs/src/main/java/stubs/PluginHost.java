/*
 * Stand-in for the admin GUI that hosts the plugins (a host program, not
 * part of this project): one short example of the host's part. It creates a
 * plugin with its properties and the context its constructor asks for,
 * prints the tabs and widgets the plugin added, passes on the actions given,
 * and prints what OK and cancel return. Pop-ups print and read their answers
 * (and file paths) from standard input.
 *
 *     java stubs.PluginHost <plugin class> [argument ...]
 *
 * arguments, in order:
 *   name=value               a property of the plugin
 *   cfg:name=value           the host's configuration for a terminal plugin
 *   active:name=port         a terminal on the host's active list (inactive:... likewise)
 *   set:label=value          enter a value in the widget of that label
 *   press:label              press the button of that label, or Enter in the field
 *                            ("tab/label" where tabs repeat a label)
 *   on, off                  switch the plugin's active state
 *   ok, cancel               press OK, or cancel
 */
package stubs;

import com.sun.smartcard.gui.client.plugin.PluginGuiCtx;
import com.sun.smartcard.gui.client.plugin.PluginTab;
import com.sun.smartcard.gui.client.plugin.PluginWidget;
import com.sun.smartcard.gui.client.plugin.SmartCardPlugin;
import com.sun.smartcard.gui.client.plugin.TerminalPluginGuiCtx;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PluginHost {

    /** The widget of the label, or of "tab/label" where tabs repeat a label. */
    private static PluginWidget widget(PluginGuiCtx ctx, String label) {
        for (PluginTab tab : ctx.getTabs()) {
            for (PluginWidget w : tab.getWidgets()) {
                if (w.getLabel().equals(label) || (tab.getName() + "/" + w.getLabel()).equals(label)) {
                    return w;
                }
            }
        }
        throw new IllegalArgumentException("no widget \"" + label + "\"");
    }

    /** What each widget shows. */
    private static List<String> widgets(PluginGuiCtx ctx) {
        List<String> shown = new ArrayList<String>();
        for (PluginTab tab : (ctx == null ? new ArrayList<PluginTab>() : ctx.getTabs())) {
            for (PluginWidget w : tab.getWidgets()) {
                shown.add(w.toString());
            }
        }
        return shown;
    }

    public static void main(String[] args) throws Exception {
        Class<?> pluginClass = Class.forName(args[0]);
        Properties props = new Properties();
        Properties cfg = new Properties();
        int at = 1;
        for (; at < args.length && args[at].contains("=") && !args[at].startsWith("set:"); at++) {
            String[] pair = args[at].split("=", 2);
            if (pair[0].startsWith("cfg:")) {
                cfg.setProperty(pair[0].substring(4), pair[1]);
            } else if (!pair[0].startsWith("active:") && !pair[0].startsWith("inactive:")) {
                props.setProperty(pair[0], pair[1]);
            }
        }

        Constructor<?> withContext = null;
        for (Constructor<?> c : pluginClass.getConstructors()) {
            if (c.getParameterCount() == 2 && PluginGuiCtx.class.isAssignableFrom(c.getParameterTypes()[1])) {
                withContext = c;
            }
        }
        PluginGuiCtx ctx = null;
        SmartCardPlugin plugin;
        if (withContext == null) {
            plugin = (SmartCardPlugin) pluginClass.getConstructor(Properties.class).newInstance(props);
        } else {
            Class<?> ctxClass = withContext.getParameterTypes()[1];
            if (ctxClass == TerminalPluginGuiCtx.class) {
                TerminalPluginGuiCtx terminals = new TerminalPluginGuiCtx(cfg);
                for (int i = 1; i < at; i++) {
                    String[] pair = args[i].split("[:=]", 3);
                    if (pair[0].equals("active") || pair[0].equals("inactive")) {
                        Properties t = new Properties();
                        t.setProperty("name", pair[1]);
                        t.setProperty("port", pair[2]);
                        terminals.getTerminals(pair[0].equals("active")).add(t);
                    }
                }
                ctx = terminals;
            } else {
                ctx = (PluginGuiCtx) ctxClass.getConstructor().newInstance();
            }
            plugin = (SmartCardPlugin) withContext.newInstance(props.isEmpty() && ctx instanceof TerminalPluginGuiCtx
                    ? null : props, ctx);
        }
        boolean active = props.containsKey("active")
                || (!props.containsKey("inactive") && !(ctx instanceof TerminalPluginGuiCtx));

        System.out.println("plugin " + pluginClass.getName() + (active ? " (active)" : " (inactive)"));
        if (ctx != null) {
            for (PluginTab tab : ctx.getTabs()) {
                System.out.println("tab \"" + tab.getName() + "\"");
                for (PluginWidget w : tab.getWidgets()) {
                    System.out.println("  " + w);
                }
            }
        }

        for (; at < args.length; at++) {
            String action = args[at];
            System.out.println("> " + action);
            List<String> before = widgets(ctx);
            if (action.startsWith("set:")) {
                String[] pair = action.substring(4).split("=", 2);
                widget(ctx, pair[0]).set(pair.length > 1 ? pair[1] : "", plugin);
            } else if (action.startsWith("press:")) {
                widget(ctx, action.substring(6)).press(plugin);
            } else if (action.equals("on") || action.equals("off")) {
                active = action.equals("on");
                plugin.activeState(active);
                plugin.toggleButtonAction(active);
            } else if (action.equals("ok")) {
                System.out.println("OK returns " + plugin.okButtonPushed(active));
            } else if (action.equals("cancel")) {
                System.out.println("cancel returns " + plugin.cancelOperation());
            } else {
                throw new IllegalArgumentException("unknown action " + action);
            }
            for (String w : widgets(ctx)) {
                if (!before.contains(w)) {
                    System.out.println("  " + w);
                }
            }
        }
        if (ctx instanceof TerminalPluginGuiCtx) {
            System.out.println("active terminals " + ((TerminalPluginGuiCtx) ctx).getTerminals(true));
            System.out.println("inactive terminals " + ((TerminalPluginGuiCtx) ctx).getTerminals(false));
        }
    }
}
