/*
 * Runtime annotation on a method. It names the action, the number of fixed leading arguments
 * before a packed rest array (-1 means no packing) and the result slot.
 */
package com.meldarel.mvcadapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MVCAction {
	/**
	 * 动作名
	 */
	String value() default "";

	/**
	 * 多参数的固定参数数目，只在参数为多参数类型时生效
	 */
	int fixedArgNum() default -1;
	
	/**
	 * 函数返回结果index
	 * 
	 * 仅当相同的action存在且只需要同一action的多个MVCAction中的某些结果时使用
	 */
	int resultIndex() default 0;
}
