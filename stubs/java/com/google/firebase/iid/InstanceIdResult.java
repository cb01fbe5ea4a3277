// Stand-in for Firebase Instance ID (a Google service, not rebuilt here): the result of getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
