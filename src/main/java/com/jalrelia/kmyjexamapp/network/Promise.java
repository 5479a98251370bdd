/*
 * Runs one action synchronously and routes its Result through callbacks set by chained calls
 * before cross is invoked. A successful Result goes to the then callback. An unsuccessful one
 * becomes an exception carrying the Result's message and, like anything the action throws, reaches
 * the failed callback.
 */
package com.jalrelia.kmyjexamapp.network;

import com.jalrelia.kmyjexamapp.bean.Result;

public class Promise {
    private final IAction action;
    private IFailed failed;
    private IThen then;

    public static Promise makePromise(IAction action) {
        return new Promise(action);
    }

    public Promise(IAction action) {
        this.action = action;
    }

    public Promise failed(IFailed failed) {
        this.failed = failed;
        return this;
    }

    public Promise then(IThen then) {
        this.then = then;
        return this;
    }

    public void cross() {
        // Exceptions thrown by then.then land in this same catch, so the failure callback can also
        // run after success was reported.
        try {
            Result result = action.doAction();
            if (result.isSuccess()) {
                then.then(result);
            } else throw new Exception(result.getMessage());
        } catch (Exception e) {
            failed.onError(e);
        }
    }


    public interface IAction {
        Result doAction();
    }

    public interface IThen {
        public void then(Result result);
    }

    public interface IFailed {
        public void onError(Exception e);
    }

}
