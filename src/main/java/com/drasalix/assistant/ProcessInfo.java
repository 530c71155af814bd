/*
 * One row of process data as twenty-five string fields in column order from column0; the class
 * gives no column a meaning beyond its position.
 */
package com.drasalix.assistant;

public class ProcessInfo {
	public String column0;
	public String column1;
	public String column2;
	public String column3;
	public String column4;
	public String column5;
	public String column6;
	public String column7;
	public String column8;
	public String column9;
	public String column10;
	public String column11;
	public String column12;
	public String column13;
	public String column14;
	public String column15;
	public String column16;
	public String column17;
	public String column18;
	public String column19;
	public String column20;
	public String column21;
	public String column22;
	public String column23;
	public String column24;
}
