package com.renrolia.circuit;

final class PinSet {
	
	public char first;
	public char second;
	public char third;
	public char fourth;
	public char fifth;
	
	public PinSet(char first, char second, char third, char fourth, char fifth) {
		this.first  = first;
		this.second = second;
		this.third  = third;
		this.fourth = fourth;
		this.fifth  = fifth;
	}
}
