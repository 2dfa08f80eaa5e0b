/*
 * Manual test driver: it connects to an Informix database through JDBC, builds an HSMService from
 * an ini path and that connection, and prints the result of encrypting a sample string before
 * exiting.
 */
package com.i2c.service.hsm;

import com.i2c.api.hsm.HSMResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

public class TestHSMService {
	private String userName = "dbuser";
	private String password = "<password>";
	private String dbIp = "192.168.0.16";
	private String dbPort = "9001";
	private String dbInstanceId = "ids_net_mcp";
	private String dbName = "cards";
	/**
	 * A db.url system property replaces the whole URL built from the fields above.
	 */
	private String dbUrl = System.getProperty("db.url", "jdbc:informix-sqli://" + dbIp + ":" + dbPort + "/tcp:informixserver=" + dbInstanceId + ";database=" + dbName + ";");
	private static Connection conn_;
	
	public TestHSMService() throws Exception{
		Class.forName("com.informix.jdbc.IfxDriver");
		// conn_ is static, so each new instance replaces the connection shared by all instances.
		conn_ = DriverManager.getConnection(dbUrl, userName, password);
	}

	public static void main(String[] args) {
		try{
			TestHSMService client = new TestHSMService();
			client.test();
		}catch (Exception e){
			System.err.println(e.getMessage());
			System.err.println(e.toString());
			e.printStackTrace();
		}
	}
	
	private void test()
		throws Exception{
		String cardNo = "4312560000000024";
		String pin = "0671";
		// The ini path comes from the hsm.ini system property and falls back to a fixed local
		// path.
		HSMService srvc = new HSMService(System.getProperty("hsm.ini", "E:/SVN/BE/HSMNew/devuser/wrapper.ini"), conn_, "SSCPA");
		System.out.println("ENC is: " + srvc.doEncrypt("temp_mcp"));
		System.exit(0);
		System.out.println(srvc.doEncrypt("sample"));

		HSMResponse hsmResp = srvc.setPin(cardNo, pin, pin.length());
		
		if( hsmResp != null ) {
			System.out.println("Response code is: " + hsmResp.getResponseCode());
			System.out.println("PIN offset is: " + hsmResp.getOffset());
		}
		
		if( true ) System.exit(0);
		BufferedReader dis = new BufferedReader(new InputStreamReader(System.in));
		TestThread  thrd;
		int count = 1;
		
		for( ; count > 0; ) {
			System.out.print("Enter loop counts: ");
			count = Integer.parseInt(dis.readLine());
				
			for( int i = 0; i < count; i++ ) {
				thrd = new TestThread();
				thrd.start();
			}
		}
	}
}
