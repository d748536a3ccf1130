public class GameData { public static void main(String[] a){} }
