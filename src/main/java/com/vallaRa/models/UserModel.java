package com.vallaRa.models;

import com.renrelin.frame.models.BaseModel;

/**
 * 当前用户, 保存在CustomApplication中
 */
public class UserModel extends BaseModel {
}
