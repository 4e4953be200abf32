// Stand-in for the phone's SMS billing service, which no registry serves: it always answers unpaid.
public class SmsBilling
{
	// Asks for the SMS payment of a purchase code; nothing is ever paid here.
	public static boolean requestPayment(int code)
	{
		return false;
	}
}
