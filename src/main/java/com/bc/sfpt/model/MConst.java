package com.bc.sfpt.model;

/**
 * 选择对话框使用的常量
 */
public class MConst {
    /** 证件类型 */
    public static final String[] CARD_TYPE_ARRAY = {"身份证", "护照", "军官证", "士兵证"};
    /** 身份类型 */
    public static final String[] USER_TYPE_ARRAY = {"学生", "家长"};
    /** 与学生的关系 */
    public static final String[] RELATIVE_ARRAY = {"父亲", "母亲", "其他"};
    /** 修改头像 */
    public static final String[] CHOOSE_IMAGE_ARRAY = {"拍照", "从相册选择"};
}
