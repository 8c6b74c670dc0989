/*
 * Stand-in for the app store's update SDK (com.huawei.updatesdk): the new-version record that the
 * SDK puts in the "updatesdk_update_info" extra. The stand-in store never offers one.
 */
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
