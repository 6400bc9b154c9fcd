package com.bc.sfpt.update;

/**
 * 更新接口例子
 */
public abstract class UpdateCallback {
	/**
	 * 更新函数
	 */
	public abstract void execution();
}
