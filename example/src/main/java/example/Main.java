package example;

import java.io.File;

import host.HostPlatform;

/**
 * The host's part: starts the platform on a workspace folder and runs one command.
 */
public final class Main {

    private static final String USAGE = "usage: run [--workspace DIR] preferences | configure FLOW | execute FLOW | view FLOW";

    private Main() {
    }

    /**
     * @param args [--workspace DIR] COMMAND [FLOW]
     * @throws Exception if the command fails
     */
    public static void main(final String[] args) throws Exception {
        File workspace = new File("workspace");
        int i = 0;
        if (args.length > 1 && args[0].equals("--workspace")) {
            workspace = new File(args[1]);
            i = 2;
        }
        final String command = args.length > i ? args[i] : "";
        final boolean needsFlow = !command.equals("preferences");
        if (!command.matches("preferences|configure|execute|view") || (needsFlow && args.length <= i + 1)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        final File flow = needsFlow ? new File(args[i + 1]) : null;
        // The platform's threads keep the JVM alive, so every end of a command exits explicitly.
        try {
            HostPlatform.start(workspace);
            switch (command) {
                case "preferences" -> Preferences.open();
                case "configure" -> Configure.open(flow);
                case "execute" -> Execute.run(flow);
                default -> View.open(flow);
            }
        } catch (Exception e) {
            System.err.println(command + " failed: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
