package de.cyviria.fmi.szs.jmoped.annotation;

/**
 * Defines additional numbers of bits for variables in symbolic expressions.
 * 
 * @see PDSAnnotationUtils
 */
public @interface PDSBits {
	/**
	 * <k,v> pairs of local parameter name and number of bits.
	 * 
	 * k = v (类似于C语言的语句), k代表变量名，v代表变量Bit值。
	 * <li>如果k为空字符，则表示的是Bit值的缺省值。
	 * <li>如果要分配一个数组变量的Bit，则k应该后面应该跟着"[]"
	 * <p>
	 * 例如：<bits>{"k = 3", "a[]=2"}</bits>
	 */
	String[] value();
}
