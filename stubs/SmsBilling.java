// Stand-in for the phone's SMS billing service, which no registry serves: it always answers unpaid.
public class SmsBilling
{
	private static boolean paid = false;

	// Asks for the SMS payment of a purchase code; the answer is the stand-in's state.
	public static boolean requestPayment(int code)
	{
		return paid;
	}

	// Only tests call this.
	static void setPaid(boolean value)
	{
		paid = value;
	}
}
