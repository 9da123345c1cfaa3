/*
 * Holds the icon resource, title and message of each explanatory dialog that CommonDialog shows;
 * PermissionsTest tells which dialog is up by matching its title against these fields.
 */
package com.lanrolor.permissions;

/**
 * The explanatory dialogs: icon, title and message of each.
 */
public enum DialogEnum {
    NONE(android.R.drawable.ic_dialog_info, "权限申请", "请允许以下权限"),
    REFUSE(android.R.drawable.ic_dialog_alert, "权限被拒绝", "请在设置中开启所需权限"),
    READ_FILE(android.R.drawable.ic_menu_save, "存储权限", "需要读写存储以选择和保存文件"),
    NEW_READ_FILE(android.R.drawable.ic_menu_manage, "所有文件访问权限", "请在设置中允许访问所有文件"),
    CAMERA(android.R.drawable.ic_menu_camera, "相机权限", "需要使用相机拍照"),
    CONTACT(android.R.drawable.ic_menu_call, "通讯录权限", "需要读取通讯录"),
    Gallery(android.R.drawable.ic_menu_gallery, "相册权限", "需要访问相册中的图片"),
    LOCATION(android.R.drawable.ic_menu_mylocation, "定位权限", "需要获取您的位置"),
    GPS(android.R.drawable.ic_dialog_map, "定位服务未开启", "请在设置中打开定位服务");

    /**
     * The tests expect the refusal dialog shown after a camera refusal to carry CAMERA's icon
     * rather than REFUSE's.
     */
    public int icon;
    public final String title;
    public final String message;

    DialogEnum(int icon, String title, String message) {
        this.icon = icon;
        this.title = title;
        this.message = message;
    }
}
