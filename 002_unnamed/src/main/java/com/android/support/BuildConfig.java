package com.android.support;

/**
 * 构建配置
 *
 */
public final class BuildConfig {
	
    // 定义调试版本
	public final static boolean DEBUG = true;
	
}
