// Plain stand-in for the push service SDK's command result (com.xiaomi.mipush.sdk), which no
// registry serves. Own code, written from the callers in this tree (pusher/AppMessageReceiver).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * The answer to a command sent to the push service, e.g. "register" with the registration id as
 * its first argument. A result code of 0 means success.
 */
public class MiPushCommandMessage implements Serializable {

    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "command={" + command + "}, resultCode={" + resultCode + "}, commandArguments={" + commandArguments + "}";
    }
}
