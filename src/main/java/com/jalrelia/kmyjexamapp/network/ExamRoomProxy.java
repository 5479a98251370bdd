/*
 * Supplies a Promise action whose doAction just returns a freshly built Result.
 */
package com.jalrelia.kmyjexamapp.network;

import com.jalrelia.kmyjexamapp.bean.Result;

public class ExamRoomProxy implements Promise.IAction {

    public void listRooms() {

    }

    @Override
    public Result doAction() {
        return new Result();
    }
}
