/* Sample vendor header for the tests and the README's example */
#define VENDOR_NAME "demo"
#define VENDOR_KEY1 0x1a2b3c4d
#define VENDOR_KEY2 0x5e6f7081
#define VENDOR_KEY3 0x92a3b4c5
#define VENDOR_KEY4 0x0d1e2f30
#define VENDOR_KEY5 0x41526374
#define ENCRYPTION_SEED1 0x87654321
#define ENCRYPTION_SEED2 \
   0x13572468
#define TRL_KEY1 0x2468ace0
#define TRL_KEY2 0x13579bdf
#define LM_STRENGTH LM_STRENGTH_163BIT
