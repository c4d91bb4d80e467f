/**
 * Name and level of one profile, defaulting to "empty" and 1.
 */
public class ProfileRecord
{
	public String name = "empty";
	public int level = 1;

	public ProfileRecord()
	{
	}
}
