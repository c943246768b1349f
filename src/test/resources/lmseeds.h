/* Sample seeds that replace those of lm_code.h */
#define VENDOR_KEY5 0x0f0f0f0f
#define ENCRYPTION_SEED1 0x11111111
#define ENCRYPTION_SEED2 0x22222222
